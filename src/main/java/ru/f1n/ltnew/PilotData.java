/*
 * Holds one driver's live-timing values and turns raw numbers into display strings. RaceData
 * builds an instance from a comma-separated "F" record. It then fills in sector colors, number
 * color and sector times from the matching "O" record through the setters, and the adapter reads
 * everything back through the getters. Times are formatted by convertTime into zero-padded clock
 * strings, and compareTo orders drivers by position with unknown positions last.
 */
package ru.f1n.ltnew;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class PilotData implements Comparable<PilotData>{
    /**
     * Index of the driver's record in the "F" array; RaceData matches the later "O" record by this
     * value, so it stays valid after the list is sorted.
     */
    private int id;

    public int carID=-1, pos=-1;
    public double LapTime;
    public double gap, interval;
    public int numLaps=0, number=-1, numPits=0;
    public String driver="";
    public boolean retired=false;

    public String Q1Time, Q2Time, Q3Time;

    public String S1Time, S2Time, S3Time; // current sector times
    public String S1Color, S2Color, S3Color;
    public Double numberColor;
    /**
     * carID, number and pos all start as num, so until a position is known the drivers sort by car
     * number.
     */
    public PilotData(int num, String Name) {
        carID=num;
        driver=Name;
        number=num;
        pos=num;
        numPits=0;
        retired=false;
        LapTime=0;
        interval=gap=0;

        Q1Time=Q2Time=Q3Time="";
    }

    /**
     * Fields used: 0 is the driver name, 1 the lap time in seconds (getLapTime scales it by 1000),
     * 3 the position and 4 the gap. Fewer than five elements after split throws
     * IndexOutOfBoundsException, since split drops trailing empty fields. Non-numeric text throws
     * NumberFormatException, and RaceData.parseData catches both. An empty field keeps its
     * default, for example pos stays -1.
     */
    public PilotData(String s, int id) {
        List<String> dList = new ArrayList<String>(Arrays.asList(s.split(",")));
        if (!dList.get(0).isEmpty()) {
            driver = dList.get(0);
        }
        if (!dList.get(3).isEmpty()) {
            pos = Integer.valueOf(dList.get(3));
        }
        if (!dList.get(4).isEmpty()) {
            gap = Double.valueOf(dList.get(4));
        }
        if (!dList.get(1).isEmpty()) {
            LapTime = Double.valueOf(dList.get(1));
        }
        this.id = id;
    }

    /**
     * Copies fields one by one; id, numPits, the sector colors and numberColor are not copied and
     * keep their initial values.
     */
    public PilotData(PilotData pd) {
        carID=pd.carID;
        driver=pd.driver;
        number=pd.number;
        pos=pd.pos;

        LapTime=pd.LapTime;
        Q1Time=pd.Q1Time;
        Q2Time=pd.Q2Time;
        Q3Time=pd.Q3Time;
        S1Time=pd.S1Time;
        S2Time=pd.S2Time;
        S3Time=pd.S3Time;

        gap=pd.gap;
        interval=pd.interval;

        retired=pd.retired;
        numLaps=pd.numLaps;
    }

    public int getId() {
        return id;
    }

    public void setS1Color(String s1Color) {
        S1Color = s1Color;
    }

    public void setS2Color(String s2Color) {
        S2Color = s2Color;
    }

    public void setS3Color(String s3Color) {
        S3Color = s3Color;
    }

    public String getS1Color() {
        return S1Color;
    }

    public String getS2Color() {
        return S2Color;
    }

    public String getS3Color() {
        return S3Color;
    }

    /**
     * Input is seconds as text: "28.123" becomes 28123 ms and is stored as "28.123". Non-numeric
     * text throws NumberFormatException.
     */
    public void setS1Time(String s1Time) {
        S1Time = convertTime(Double.valueOf(s1Time)*1000);
    }

    /**
     * Only strings longer than four characters are used, and the characters at indexes 1, 2 and 3
     * become the S1, S2 and S3 codes; for example "xYGPx" gives Y, G and P. A shorter string
     * leaves the previous colors in place.
     */
    public void setSectorColors(String colors) {
        if (colors.length() > 4) {
            setS1Color(colors.substring(1, 2));
            setS2Color(colors.substring(2, 3));
            setS3Color(colors.substring(3, 4));
        }
    }

    public void setNumberColor(String color) {
        numberColor = Double.valueOf(color);
    }

    public Double getNumberColor() {
        return numberColor;
    }

    public String getS1Time() {
        return S1Time;
    }

    public void setS2Time(String s2Time) {
        S2Time = convertTime(Double.valueOf(s2Time)*1000);
    }

    public String getS2Time() {
        return S2Time;
    }

    public void setS3Time(String s3Time) {
        S3Time = convertTime(Double.valueOf(s3Time)*1000);
    }

    public String getS3Time() {
        return S3Time;
    }

    /**
     * Non-negative positions come first in ascending order, and negative ones come after and
     * compare equal to each other. For example, 3 vs 5 gives -1, 5 vs 3 gives 1, 3 vs -1 gives -1,
     * -1 vs 2 gives 1 and -1 vs -1 gives 0.
     */
    public int compareTo(PilotData pd) {
        return (pos>=0 && (pd.pos<0 || pos<=pd.pos)) ? ((pd.pos<0 || pos<pd.pos) ? -1 : 0) : (pd.pos<0 ? 0 : 1) ;
    }

    public int getPosition() {
        return pos;
    }

    public String getDriverName() {
        return driver;
    }

    public double getGap() {
        return gap;
    }

    public String getGapString() {
        // A positive gap is divided by 10 before formatting, so 12345 becomes 1234.5 ms, rounds to
        // 1235 and shows as "01.235". A negative gap shows its rounded magnitude with an L suffix,
        // so -2 gives "2L". Zero gives "0", and only NaN reaches the final empty string.
        return gap > 0 ? convertTime(gap / 10) : gap < 0 ? "" + (-Math.round(gap)) + "L" : gap == 0 ? "0" : "";
    }

    public String getLapTime() {
        return convertTime(LapTime * 1000);
    }

    /**
     * Takes milliseconds, rounds them to a whole count and leaves out leading zero units: 83456
     * gives "01:23.456", 3723004 gives "01:02:03.004" and 5007 gives "05.007".
     */
    private String convertTime(double time) {
        long totalMilSecs = Math.round(time);
        long hours = totalMilSecs / (3600000);
        long minutes = (totalMilSecs % (3600000)) / 60000;
        long seconds = ((totalMilSecs % (3600000)) % 60000) / 1000;
        long milseconds = ((totalMilSecs % (3600000)) % 60000) % 1000;
        if (hours > 0) {
            return String.format("%02d:%02d:%02d.%03d", hours, minutes, seconds, milseconds);
        } else if (minutes > 0) {
            return String.format("%02d:%02d.%03d", minutes, seconds, milseconds);
        }else {
            return String.format("%02d.%03d", seconds, milseconds);
        }
    }
}
