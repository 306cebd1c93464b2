/*
 * Parcelable message made of an int id and two strings, which start empty rather than null. The
 * fields are package-visible, so code in ru.f1n.trans can set them directly.
 */
package ru.f1n.trans;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One message of the live feed: its id, text and time.
 */
public class TranslationItem implements Parcelable {
	int id;
	String text = "";
	String time = "";

	public TranslationItem() {
	}

	public int getid() {
		return id;
	}

	public void setid(int id) {
		this.id = id;
	}

	public String getText() {
		return text;
	}

	public void setText(String text) {
		this.text = text;
	}

	public String getTime() {
		return time;
	}

	public void setTime(String time) {
		this.time = time;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// The id goes first as an int, then text and time, and the Parcel constructor reads them
		// back in that order. A null text or time passed to a setter travels and comes back as
		// null.
		dest.writeInt(id);
		dest.writeString(text);
		dest.writeString(time);
	}

	public TranslationItem(Parcel parcel) {
		id = parcel.readInt();
		text = parcel.readString();
		time = parcel.readString();
	}

	public static final Parcelable.Creator<TranslationItem> CREATOR = new Parcelable.Creator<TranslationItem>() {
		public TranslationItem createFromParcel(Parcel in) {
			return new TranslationItem(in);
		}

		public TranslationItem[] newArray(int size) {
			return new TranslationItem[size];
		}
	};
}
