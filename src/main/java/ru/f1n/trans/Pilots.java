/*
 * Holds one driver's row in the standings table: name, team, pit, interval, gap, last lap and best
 * lap as display strings, plus an integer status code and a zero-based place. The fragment's
 * loader fills a fixed set of these by position, and the pilots adapter renders them. Instances
 * cross component boundaries as Parcelable, with writeToParcel and the Parcel constructor agreeing
 * on field order.
 */
package ru.f1n.trans;

import android.os.Parcel;
import android.os.Parcelable;

public class Pilots implements Parcelable {
	String PilotName = "";
	String PilotTeam = "";
	String pit = "";
	String inter="";
	String gap="";
	String lap="";
	String best="";
	/**
	 * Status code read by the pilots adapter in race mode, where 1, 2 and 3 pick fixed labels
	 * instead of the last lap.
	 */
	int st = 0;
	/**
	 * Zero-based; the pilots adapter shows place + 1.
	 */
	int place = 0;
	
public Pilots(int place) {
        this.place = place;
        
    }

/**
 * Uses only its argument and returns a new object with place 0. For `A","B C` the name is `A` and
 * the team is `B C`; text without `","` makes indexOf return -1 and substring throw.
 */
public Pilots createPilot(String PilotText){
	Pilots P = new Pilots(0);
	String s= PilotText.replace("&nbsp;", " ");
	P.PilotName = s.substring(0, s.indexOf("\",\""));
	P.PilotTeam = s.substring(s.indexOf("\",\"") + 3);
	return P;
} 

	public String getPilotName() {
		return PilotName;
	}
	public void setPilotName(String PilotName) {
		this.PilotName = PilotName;
	}

	public String getPilotTeam() {
		return PilotTeam;
	}
	public void setPilotTeam(String PilotTeam) {
		this.PilotTeam = PilotTeam;
	}
	

	public String getpit() {
		return pit;
	}
	public void setpit(String pit) {
		this.pit = pit;
	}
	public String getinter() {
		return inter;
	}
	public void setinter(String inter) {
		this.inter = inter;
	}
	public String getgap() {
		return gap;
	}
	public void setgap(String gap) {
		this.gap = gap;
	}
	public String getlap() {
		return lap;
	}
	public void setlap(String lap) {
		this.lap = lap;
	}
	public int getst() {
		return st;
	}
	public void setst(int st) {
		this.st = st;
	}
	public int getplace() {
		return place;
	}
	public void setplace(int place) {
		this.place = place;
	}
	
	public String getbest() {
		return best;
	}
	public void setbest(String best) {
		this.best = best;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(PilotName);
		dest.writeString(PilotTeam);
		dest.writeString(pit);
		dest.writeString(inter);
		dest.writeString(gap);
		dest.writeString(lap);
		dest.writeString(best);
		dest.writeInt(st);
		dest.writeInt(place);
	}
	public Pilots(Parcel parcel) {
		PilotName = parcel.readString();
		PilotTeam = parcel.readString();
		pit = parcel.readString();
		inter = parcel.readString();
		gap = parcel.readString();
		lap = parcel.readString();
		best = parcel.readString();
	    		st = parcel.readInt();
		place = parcel.readInt();

	}
	
	public static final Parcelable.Creator<Pilots> CREATOR = new Parcelable.Creator<Pilots>() {
		public Pilots createFromParcel(Parcel in) {
			return new Pilots(in);
		}

		public Pilots[] newArray(int size) {
			return new Pilots[size];
		}
	};	

}
