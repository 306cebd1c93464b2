/*
 * Plain holder that a feed parser fills through setters. Only the publication date takes part in
 * ordering; the bitmap is a decoded picture kept beside the enclosure URL.
 */
package ru.f1n;

import android.graphics.Bitmap;

import java.util.Date;

/**
 * One feed item. The natural order is newest first.
 */
public class RSSItem implements Comparable<RSSItem> {
	private String title;
	private String link;
	private String description;
	private Date pubdate;
	private String enclosure;
	private Bitmap image;

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getLink() {
		return link;
	}

	public void setLink(String link) {
		this.link = link;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public Date getPubdate() {
		return pubdate;
	}

	public void setPubdate(Date pubdate) {
		this.pubdate = pubdate;
	}

	public String getEnclosure() {
		return enclosure;
	}

	public void setEnclosure(String enclosure) {
		this.enclosure = enclosure;
	}

	public Bitmap getImage() {
		return image;
	}

	public void setImage(Bitmap image) {
		this.image = image;
	}

	@Override
	public int compareTo(RSSItem another) {
		// The comparison is reversed, so an item from 10:00 sorts before one from 09:00. Both
		// items need a non-null pubdate.
		return another.getPubdate().compareTo(pubdate);
	}
}
