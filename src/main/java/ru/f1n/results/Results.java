/*
 * Parcelable row of five strings. It is filled through setters and passed between screens by
 * writing and reading the strings in one fixed order: num, name, text1, text2, text3.
 */
package ru.f1n.results;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One row of results: the position, the driver's code and three columns (Q1, Q2, Q3, or grid,
 * time, status).
 */
public class Results implements Parcelable {
	private String num;
	private String name;
	private String text1;
	private String text2;
	private String text3;

	public Results() {
	}

	public String getNum() {
		return num;
	}

	public void setNum(String num) {
		this.num = num;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getText1() {
		return text1;
	}

	public void setText1(String text1) {
		this.text1 = text1;
	}

	public String getText2() {
		return text2;
	}

	public void setText2(String text2) {
		this.text2 = text2;
	}

	public String getText3() {
		return text3;
	}

	public void setText3(String text3) {
		this.text3 = text3;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(num);
		dest.writeString(name);
		dest.writeString(text1);
		dest.writeString(text2);
		dest.writeString(text3);
	}

	/**
	 * Must read in exactly the order writeToParcel writes. Swapping two lines would move values
	 * into the wrong columns without any error.
	 */
	public Results(Parcel parcel) {
		num = parcel.readString();
		name = parcel.readString();
		text1 = parcel.readString();
		text2 = parcel.readString();
		text3 = parcel.readString();
	}

	public static final Parcelable.Creator<Results> CREATOR = new Parcelable.Creator<Results>() {
		public Results createFromParcel(Parcel in) {
			return new Results(in);
		}

		public Results[] newArray(int size) {
			return new Results[size];
		}
	};
}
