/*
 * Parcelable pair of strings. Instances are created empty and then filled by createGPLinks, which
 * is also how CREATOR rebuilds them from a parcel.
 */
package ru.f1n.gp;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One link of a Grand Prix weekend: its title and URL.
 */
public class GPLinks implements Parcelable {
    private String title;
    private String link;

    public GPLinks() {
    }

    /**
     * Overwrites both fields on this instance; it makes no new object.
     */
    public void createGPLinks(String title, String link) {
        this.title = title;
        this.link = link;
    }

    public String getTitle() {
        return title;
    }

    public String getLink() {
        return link;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(title);
        dest.writeString(link);
    }

    public static final Parcelable.Creator<GPLinks> CREATOR = new Parcelable.Creator<GPLinks>() {
        public GPLinks createFromParcel(Parcel in) {
            GPLinks link = new GPLinks();
            // Java evaluates arguments left to right, so the first readString yields the title and
            // the second the link. This matches the order in writeToParcel.
            link.createGPLinks(in.readString(), in.readString());
            return link;
        }

        public GPLinks[] newArray(int size) {
            return new GPLinks[size];
        }
    };
}
