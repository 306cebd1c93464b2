/*
 * Holds one process-wide list of news items, shared by the fragment, its loader and the adapter;
 * getInstance creates it lazily, and getFeed returns the live list.
 */
package ru.f1n;

import java.util.ArrayList;
import java.util.List;

public class RSSFeed {
	private static RSSFeed instance = null;	
	List<RSSItem> feed = new ArrayList<RSSItem>();

	public static RSSFeed getInstance() {
		if (instance == null)
			instance = new RSSFeed();
		return instance;
	}

	public void clear() {
		feed = new ArrayList<RSSItem>();
	}

	public List<RSSItem> getFeed() {
		return feed;
	}

	public void setFeed(List<RSSItem> feed) {
		this.feed = feed;
	}	

	public void addItem(int i, RSSItem item) {
		this.feed.add(i, item);
	}
	
}
