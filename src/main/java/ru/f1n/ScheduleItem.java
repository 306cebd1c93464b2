/*
 * Holds the data of one race weekend: a name, five session times, text fields, links and a flag
 * image, filled through setters or rebuilt from an Android Parcel. writeToParcel writes every
 * field in a fixed order, and the Parcel constructor reads them back in exactly that order.
 * CREATOR is the entry point Android uses to rebuild items. Session times travel as text through
 * one shared formatter.
 */
package ru.f1n;

import android.graphics.Bitmap;
import android.os.Parcel;
import android.os.Parcelable;

import com.parse.ParseFile;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import ru.f1n.gp.GPLinks;

public class ScheduleItem implements Parcelable {
    // Название Гран При
    String name;
    /**
     * Kept as text: days, distance and laps are never parsed anywhere in this class.
     */
    String days;
    String distance;
    String laps;
    // Номер этапа в сезоне, 1 для первой гонки
    int round;
    /**
     * Session times. Each is turned into text by sdf when parcelled, so all five must be set
     * before writeToParcel is called.
     */
    Date practice1;
    Date practice2;
    Date practice3;
    Date qualify;
    Date race;
    /**
     * These result and weather strings are stored and parcelled as opaque text.
     */
    String resCircuit;
    String resFri;
    String resSat;
    String resSun;
    String fri_air;
    String fri_asp;
    String sat_air;
    String sat_asp;
    String sun_air;
    String sun_asp;
    /**
     * Stays null until addLinks is first called, so getLinks can return null. Parcel writes a null
     * list as absent and reads it back as null.
     */
    ArrayList<GPLinks> links;
    /**
     * Not written to the parcel, so an item rebuilt by the Parcel constructor has no ParseFile.
     */
    ParseFile flagFile;

    Bitmap flag;

    /**
     * The English locale keeps day and month abbreviations the same on every device, so parse
     * accepts what format wrote. The pattern has no milliseconds, so a time with 500 ms comes back
     * 500 ms earlier after a round trip.
     */
    private static final SimpleDateFormat sdf = new SimpleDateFormat("EEE MMM dd HH:mm:ss yyyy", Locale.ENGLISH);






    /**
     * Leaves every field at its default; callers fill it through the setters.
     */
    public ScheduleItem() {
    }

    public String getTitle() {
        return name;
    }

    public void setTitle(String name) {
        this.name = name;
    }

    public Date getPractice1() {
        return practice1;
    }

    public void setPractice1(Date practice1) {
        this.practice1 = practice1;
    }

    public Date getPractice2() {
        return practice2;
    }

    public void setPractice2(Date practice2) {
        this.practice2 = practice2;
    }

    public Date getPractice3() {
        return practice3;
    }

    public void setPractice3(Date practice3) {
        this.practice3 = practice3;
    }

    public Date getQualifying() {
        return qualify;
    }

    public void setQualifying(Date qualify) {
        this.qualify = qualify;
    }

    public Date getRace() {
        return race;
    }

    public void setRace(Date race) {
        this.race = race;
    }

    public Bitmap getFlag() {
        return flag;
    }

    public void setFlag(Bitmap flag) {
        this.flag = flag;
    }

    public ParseFile getParseFlag() {
        return flagFile;
    }

    public void setParseFlag(ParseFile flagFile) {
        this.flagFile = flagFile;
    }

    public String getLaps() {return laps;}

    public void setLaps(String laps) {this.laps = laps;}

    public int getRound() {return round;}

    public void setRound(int round) {this.round = round;}

    public String getDays() {return days;}

    public void setDays(String days) {this.days = days;}

    public String getDistance() {return distance;}

    public void setDistance(String distance) {this.distance = distance;}

    /**
     * Creates the list on first use. Later calls append in call order, and duplicates are kept.
     */
    public void addLinks(GPLinks link) {
        if (links == null) links = new ArrayList<GPLinks>();
        links.add(link);
    }

    public ArrayList<GPLinks> getLinks() {
        return links;
    }
    public String getresCircuit() {return resCircuit;}

    public void setresCircuit(String resCircuit) {this.resCircuit = resCircuit;}

    public String getresFri() {return resFri;}

    public void setresFri(String resFri) {this.resFri = resFri;}

    public String getresSat() {return resSat;}

    public void setresSat(String resSat) {this.resSat = resSat;}

    public String getresSun() {return resSun;}

    public void setresSun(String resSun) {this.resSun = resSun;}

    public String getfri_air() {return fri_air;}

    public void setfri_air(String fri_air) {this.fri_air = fri_air;}

    public String getfri_asp() {return fri_asp;}

    public void setfri_asp(String fri_asp) {this.fri_asp = fri_asp;}

    public String getsat_air() {return sat_air;}

    public void setsat_air(String sat_air) {this.sat_air = sat_air;}

    public String getsat_asp() {return sat_asp;}

    public void setsat_asp(String sat_asp) {this.sat_asp = sat_asp;}

    public String getsun_air() {return sun_air;}

    public void setsun_air(String sun_air) {this.sun_air = sun_air;}

    public String getsun_asp() {return sun_asp;}

    public void setsun_asp(String sun_asp) {this.sun_asp = sun_asp;}


    /**
     * Zero means the parcel carries no file descriptors.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * The write order is the contract with the Parcel constructor. Any field added, removed or
     * moved here must change there at the same position.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(name);
        dest.writeString(sdf.format(practice1));
        dest.writeString(sdf.format(practice2));
        dest.writeString(sdf.format(practice3));
        dest.writeString(sdf.format(qualify));
        dest.writeString(sdf.format(race));
        // Written with its class name (or a null marker) to match readParcelable
        dest.writeParcelable(flag, flags);
        dest.writeString(laps);
        dest.writeString(days);
        dest.writeString(distance);
        dest.writeTypedList(links);
        dest.writeString(resCircuit);
        dest.writeString(fri_air);
        dest.writeString(fri_asp);
        dest.writeString(sat_air);
        dest.writeString(sat_asp);
        dest.writeString(sun_air);
        dest.writeString(sun_asp);
        dest.writeString(resFri);
        dest.writeString(resSat);
        dest.writeString(resSun);
        dest.writeInt(round);
    }
    /**
     * Android looks up this static field by name to rebuild items, and arrays of them, from a
     * parcel.
     */
    public static final Parcelable.Creator<ScheduleItem> CREATOR
            = new Parcelable.Creator<ScheduleItem>() {
        public ScheduleItem createFromParcel(Parcel in) {
            return new ScheduleItem(in);
        }

        public ScheduleItem[] newArray(int size) {
            return new ScheduleItem[size];
        }
    };

    public ScheduleItem(Parcel in) {
        name = in.readString();
        try {
            // Each string is parsed with the same sdf that formatted it in writeToParcel, in the
            // same order from practice1 to race.
            practice1 = sdf.parse(in.readString());
            practice2 = sdf.parse(in.readString());
            practice3 = sdf.parse(in.readString());
            qualify = sdf.parse(in.readString());
            race = sdf.parse(in.readString());
        } catch (ParseException e) {
            e.printStackTrace();
        }
        // A null class loader means the default one is used, which can load the framework Bitmap
        // class written above.
        flag = in.readParcelable(null);
        laps = in.readString();
        days = in.readString();
        distance = in.readString();
        // Uses GPLinks.CREATOR to rebuild each link; a list written as null comes back null.
        links = in.createTypedArrayList(GPLinks.CREATOR);
        resCircuit = in.readString();
        fri_air = in.readString();
        fri_asp = in.readString();
        sat_air = in.readString();
        sat_asp = in.readString();
        sun_air = in.readString();
        sun_asp = in.readString();
        resFri = in.readString();
        resSat = in.readString();
        resSun = in.readString();
        // round is written last in writeToParcel, so it must be read last here.
        round = in.readInt();
    }
}
