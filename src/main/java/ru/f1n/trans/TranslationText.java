/*
 * Parcelable result of one poll. Both lists are written as typed lists, so each element is
 * flattened through its own writeToParcel and rebuilt through its own CREATOR. The scalar fields
 * travel in between in a fixed order.
 */
package ru.f1n.trans;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.List;

/**
 * One poll of the live feed: the new messages, the highest message id seen, and the session's mode,
 * flag status, temperatures, laps and standings. The text fields start empty, as Pilots' do.
 */
public class TranslationText implements Parcelable {
	List<TranslationItem> TranslationItems;
	int msg_id;
	String mode = "";
	String status = "";
	String temp = "";
	String laps = "";
	List<Pilots> Pilots;

	public TranslationText() {
	}

	public List<TranslationItem> getTranslationItems() {
		return TranslationItems;
	}

	public void setTranslationItems(List<TranslationItem> TranslationItems) {
		this.TranslationItems = TranslationItems;
	}

	public int getmsg_id() {
		return msg_id;
	}

	public void setmsg_id(int msg_id) {
		this.msg_id = msg_id;
	}

	public String getmode() {
		return mode;
	}

	public void setmode(String mode) {
		this.mode = mode;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public String getTemp() {
		return temp;
	}

	public void setTemp(String temp) {
		this.temp = temp;
	}

	public String getLaps() {
		return laps;
	}

	public void setLaps(String laps) {
		this.laps = laps;
	}

	public List<Pilots> getPilots() {
		return Pilots;
	}

	public void setPilots(List<Pilots> Pilots) {
		this.Pilots = Pilots;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// A null list is written as a marker that createTypedArrayList reads back as null, so an
		// unset list survives the trip unchanged.
		dest.writeTypedList(TranslationItems);
		dest.writeInt(msg_id);
		dest.writeString(mode);
		dest.writeString(status);
		dest.writeString(temp);
		dest.writeString(laps);
		dest.writeTypedList(Pilots);
	}

	public TranslationText(Parcel parcel) {
		// Reads follow writeToParcel's order exactly: list, id, four strings, list. Any change
		// there must be made here too.
		TranslationItems = parcel.createTypedArrayList(TranslationItem.CREATOR);
		msg_id = parcel.readInt();
		mode = parcel.readString();
		status = parcel.readString();
		temp = parcel.readString();
		laps = parcel.readString();
		// The field named Pilots hides the type of the same name in expressions inside this class,
		// so the type's CREATOR has to be spelled out with its package.
		Pilots = parcel.createTypedArrayList(ru.f1n.trans.Pilots.CREATOR);
	}

	public static final Parcelable.Creator<TranslationText> CREATOR = new Parcelable.Creator<TranslationText>() {
		public TranslationText createFromParcel(Parcel in) {
			return new TranslationText(in);
		}

		public TranslationText[] newArray(int size) {
			return new TranslationText[size];
		}
	};
}
