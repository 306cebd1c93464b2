/*
 * Holds one car's row of live timing: identity, position, pit and lap counts, gap and interval
 * text, lap, qualifying and sector times, and an integer colour code for each displayed value.
 * Rows are built from a car number and name or copied field by field, and they sort by position
 * through compareTo.
 */
package ru.f1n.lt;

public class DriverData implements Comparable<DriverData>{
	public int carID=-1;
	public String driver = "";
	public int number=-1; //Номер гонщика
	public int pos=-1; //Позиция гонщика
	public int numPits = 0;
	public int numLaps = 0;
	public boolean retired = false;
	public boolean inPits = true;
	
	public String LapTime;
	public String interval;
	public String gap;
	
	public String Q1Time;
	public int Q1Color;
	public String Q2Time;
	public int Q2Color;
	public String Q3Time;
	public int Q3Color;
	
	public String S1Time;
	public int S1Color;
	public String S2Time;
	public int S2Color;
	public String S3Time;
	public int S3Color;
	
	public int NumLapscolorData;
	public int NumcolorData;
	public int PoscolorData;
	public int GapcolorData;
	public int IntervalcolorData;
	public int LapTimecolorData;
	public int NamecolorData;
	
	public boolean releasedFromPits;
	public boolean outLap;
	
	/**
	 * The car ID, number and starting position all take num, and the sector times stay null.
	 */
	public DriverData(int num, String Name){
		carID=num;
		driver=Name;
		number=num;
		pos=num;
		numPits = 0;
		retired=false;
	    LapTime = "";
		interval = "";
		gap = "";
		Q1Time = "";
		Q2Time = "";
		Q3Time = "";
	}	
	/**
	 * Only the driver name is copied into a new String; the other strings are shared, which is
	 * harmless because they are immutable.
	 */
	public DriverData(DriverData dd) { //Конструктор копирования
		carID = dd.carID;
		driver = new String(dd.driver);
        number = dd.number;
        pos = dd.pos;
        numPits = dd.numPits;
        numLaps = dd.numLaps;
        
        LapTime = dd.LapTime;
        Q1Time = dd.Q1Time;Q1Color = dd.Q1Color;
        Q2Time = dd.Q2Time;Q2Color = dd.Q2Color;
        Q3Time = dd.Q3Time;Q3Color = dd.Q3Color;
        S1Time = dd.S1Time;S1Color = dd.S1Color;
        S2Time = dd.S2Time;S2Color = dd.S2Color;
        S3Time = dd.S3Time;S3Color = dd.S3Color;
        
        NumcolorData = dd.NumcolorData;
        PoscolorData = dd.PoscolorData;
        GapcolorData = dd.GapcolorData;
        IntervalcolorData = dd.IntervalcolorData;
        LapTimecolorData = dd.LapTimecolorData;
        NamecolorData = dd.NamecolorData;
        
        gap = dd.gap;
        interval = dd.interval;
        
        retired = dd.retired;
        releasedFromPits = dd.releasedFromPits;
	}

	@Override
	public int compareTo(DriverData pd) {
		// A lower non-negative position sorts first, so 3 comes before 5, and equal non-negative
		// positions give 0. Every other pairing returns 1, including any pair with a negative pos.
		if(pos>=0 && pos<=pd.pos) return pd.pos>=0 && pos>=pd.pos?(0):(-1);
		return 1;
	}
    
	public int getPosition(){  	return pos;  	}  
	public String getDriverName(){  	return driver;  }
	public boolean isInPits() {
		// LapTime and Q1Time to Q3Time are read with equals, so they must be non-null, as the name
		// constructor leaves them. The result is also true when the car is retired or NumcolorData
		// is 2 or 7.
		return LapTime.equals("IN PIT") || Q1Time.equals("IN PIT") || Q2Time.equals("IN PIT") ||
		       Q3Time.equals("IN PIT") || retired ||
		       NumcolorData==2 || NumcolorData==7;
	}
}
