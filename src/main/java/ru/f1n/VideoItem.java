/*
 * Video entry that can cross between screens inside a Parcel. Its fields are set one by one;
 * published has only a setter and is read back only through ordering and parcelling. The bitmap
 * travels in the parcel along with the strings.
 */
package ru.f1n;

import android.graphics.Bitmap;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.Date;

/**
 * One video. The natural order is newest first.
 */
public class VideoItem implements Parcelable, Comparable<VideoItem> {
	private String title;
	private String enclosure;
	private String link;
	private Date published;
	private Bitmap image;

	public VideoItem() {
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getEnclosure() {
		return enclosure;
	}

	public void setEnclosure(String enclosure) {
		this.enclosure = enclosure;
	}

	public String getLink() {
		return link;
	}

	public void setLink(String link) {
		this.link = link;
	}

	public void setPublished(Date published) {
		this.published = published;
	}

	public Bitmap getImage() {
		return image;
	}

	@Override
	public int compareTo(VideoItem another) {
		// The comparison is reversed, so the later published date sorts first. Both items need
		// published set, or this call fails.
		return another.published.compareTo(published);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(title);
		dest.writeString(enclosure);
		dest.writeString(link);
		// A null date is written as -1, and the Parcel constructor turns -1 back into null.
		dest.writeLong(published != null ? published.getTime() : -1);
		dest.writeParcelable(image, flags);
	}

	/**
	 * Reads the fields in exactly the order writeToParcel wrote them: three strings, the time,
	 * then the image. Swapping any two reads would silently mix up the values.
	 */
	public VideoItem(Parcel in) {
		title = in.readString();
		enclosure = in.readString();
		link = in.readString();
		long time = in.readLong();
		published = time != -1 ? new Date(time) : null;
		image = in.readParcelable(null);
	}

	public static final Parcelable.Creator<VideoItem> CREATOR = new Parcelable.Creator<VideoItem>() {
		public VideoItem createFromParcel(Parcel in) {
			return new VideoItem(in);
		}

		public VideoItem[] newArray(int size) {
			return new VideoItem[size];
		}
	};
}
