/*
 * Lazily created singleton holding session state: flag status, laps, qualifying period, event
 * type, commentary, records, temperatures and the per-driver rows. It starts with twenty
 * placeholder DriverData entries numbered 1 to 20, and clear rebuilds that same set, so the live
 * timing list finds twenty rows after a reset.
 */
package ru.f1n.lt;

import java.util.ArrayList;
import java.util.List;

public class RaceData {	
	private static RaceData instance = null;
	int flagStatus = 1, lapsCompleted = 0, qualiPeriod = 0, eventType = 0;
	String commentary, Q1Record, Q2Record, Q3Record, FLDriver, FLTime;	   
	double TrackTemp = 0.00;
	double  AirTemp = 0.00; 
	List<DriverData> driversData = new ArrayList<>();

	private RaceData (){
		driversData.clear();
		driversData.add(new DriverData(1, ""));            
		driversData.add(new DriverData(2, ""));
		driversData.add(new DriverData(3, ""));
		driversData.add(new DriverData(4, ""));
		driversData.add(new DriverData(5, ""));
		driversData.add(new DriverData(6, ""));
		driversData.add(new DriverData(7, ""));
		driversData.add(new DriverData(8, "")); 
		driversData.add(new DriverData(9, ""));
		driversData.add(new DriverData(10, ""));
		driversData.add(new DriverData(11, ""));            
		driversData.add(new DriverData(12, ""));
		driversData.add(new DriverData(13, ""));
		driversData.add(new DriverData(14, ""));
		driversData.add(new DriverData(15, ""));
		driversData.add(new DriverData(16, "")); 
		driversData.add(new DriverData(17, ""));
		driversData.add(new DriverData(18, ""));
		driversData.add(new DriverData(19, ""));
		driversData.add(new DriverData(20, "")); 
	}

	/**
	 * Resets flag status to 1, laps and qualifying period to 0, and commentary and qualifying
	 * records to empty. eventType, the temperatures and the fastest-lap fields keep their values.
	 */
	public void clear() {
		flagStatus = 1;
		lapsCompleted = 0;
		qualiPeriod = 0;		
		commentary = "";
		Q1Record = ""; Q2Record = ""; Q3Record = "";
		
		driversData.clear();
		driversData.add(new DriverData(1, ""));            
		driversData.add(new DriverData(2, ""));
		driversData.add(new DriverData(3, ""));
		driversData.add(new DriverData(4, ""));
		driversData.add(new DriverData(5, ""));
		driversData.add(new DriverData(6, ""));
		driversData.add(new DriverData(7, ""));
		driversData.add(new DriverData(8, "")); 
		driversData.add(new DriverData(9, ""));
		driversData.add(new DriverData(10, ""));            
		driversData.add(new DriverData(11, ""));            
		driversData.add(new DriverData(12, ""));
		driversData.add(new DriverData(13, ""));
		driversData.add(new DriverData(14, ""));
		driversData.add(new DriverData(15, ""));
		driversData.add(new DriverData(16, "")); 
		driversData.add(new DriverData(17, ""));
		driversData.add(new DriverData(18, ""));
		driversData.add(new DriverData(19, ""));
		driversData.add(new DriverData(20, ""));
	}
	
	public static RaceData getInstance() {
	    if (instance == null) {
	    	instance = new RaceData();
	    }
	    return instance;
	}
	
	/**
	 * Returns the live list rather than a copy, so a caller that reorders it changes it for
	 * everyone; LiveTimingAdapter copies it before sorting.
	 */
	public List<DriverData> getDriversData() { return driversData; }
}
