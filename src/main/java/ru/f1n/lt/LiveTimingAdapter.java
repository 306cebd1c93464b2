/*
 * Feeds a ListView of live timing rows. sortDrivers must run first: it snapshots and sorts the
 * driver list from the RaceData singleton, and until then getCount reports zero. getView inflates
 * a row or reuses a recycled one, caching its TextViews in a ViewHolder kept as the row's tag.
 * getRow then fills the position, short name, gap or interval, three sector cells and a lap time.
 * Each cell is colored through getColor from a numeric code carried by DriverData.
 */
package ru.f1n.lt;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import ru.f1n.R;

public class LiveTimingAdapter extends BaseAdapter {
	/**
	 * Sorted copy made by sortDrivers, and null until then. It holds the same DriverData objects
	 * as RaceData, so field changes show on the next redraw, while added or removed entries need
	 * another sortDrivers call.
	 */
	protected List<DriverData> driversData;
	protected Context context;

	public LiveTimingAdapter(Context ctx){
		this.context = ctx;
	}

	public void sortDrivers() {
		// Copying before sorting leaves the shared RaceData list in its own order; the sort uses
		// DriverData's natural ordering.
		driversData = new ArrayList<>(RaceData.getInstance().getDriversData());
		Collections.sort(driversData);

	}

	@Override
	public int getCount() {
		return driversData != null ? driversData.size() : 0;
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView;
		ViewHolder holder;
		// A recycled row already carries its ViewHolder as its tag, so findViewById runs only for
		// freshly inflated rows.
		if(view == null) {
			LayoutInflater inflater = (LayoutInflater) context.getSystemService(
					Context.LAYOUT_INFLATER_SERVICE);
			view = inflater.inflate(R.layout.livetiming_row, null);

			holder = new ViewHolder();
			holder.posView = (TextView) view.findViewById(R.id.position_list_pos);
			holder.nameView = (TextView) view.findViewById(R.id.position_list_pilot);
			holder.LapTimeView = (TextView) view.findViewById(R.id.position_list_lap);
			holder.gapView = (TextView) view.findViewById(R.id.position_list_gap);
			holder.s1View = (TextView) view.findViewById(R.id.position_list_s1);
			holder.s2View = (TextView) view.findViewById(R.id.position_list_s2);
			holder.s3View = (TextView) view.findViewById(R.id.position_list_s3);
			view.setTag(holder);
		} else {
			holder = (ViewHolder) view.getTag();
		}

		getRow(view, holder, position);
		return view;
	}

	/**
	 * Caches one row's TextViews plus the car id last drawn into it; id is -1 after clear.
	 */
	public static class ViewHolder {
		public TextView posView;
		public TextView nameView;
		public TextView LapTimeView;
		public TextView gapView;
		public TextView s1View;
		public TextView s2View;
		public TextView s3View;
		public int id;    
		void clear() {    	
			try {
				posView.setText("");
				nameView.setText("");
				LapTimeView.setText("");
				gapView.setText("");       	       		
				s1View.setText("");       	       		
				s2View.setText("");
				s3View.setText("");
			} catch (NullPointerException e) {
			}
			id = -1;
		}
	}   

	public void getRow(View convertView, ViewHolder holder, int position) {


		// Positions past the end of the snapshot get blanked cells instead of an index error.
		if(position >= driversData.size()) {
			//Empty row
			holder.clear();
		} else {
			DriverData dd = driversData.get(position);

			// Positions below 1 display as empty.
			holder.posView.setText("" + (dd.getPosition() < 1 ? "" : dd.getPosition()));
			holder.posView.setTextColor(getColor(dd.PoscolorData));

			holder.nameView.setText(getShortName(dd.getDriverName()));
			holder.nameView.setTextColor(getColor(dd.NamecolorData));	

			String gap = dd.gap;
			String interval = dd.interval;
			// eventType 1 shows the interval field with its color code, and any other value shows
			// gap. Either way the car in position 1 gets the lap count instead: lapsCompleted 12
			// gives "12 LAP", and 0 laps gives an empty cell.
			if (RaceData.getInstance().eventType == 1) {
				if (dd.getPosition() == 1){
					interval = RaceData.getInstance().lapsCompleted + " LAP";
					if (interval.equals("0 LAP"))
						interval = "";
				}
				holder.gapView.setText(interval);
				holder.gapView.setTextColor(getColor(dd.IntervalcolorData));	
			} else {
				if (dd.getPosition() == 1){
					gap = RaceData.getInstance().lapsCompleted + " LAP";
					if (gap.equals("0 LAP"))
						gap = "";

				}
				holder.gapView.setText(gap);
				holder.gapView.setTextColor(getColor(dd.GapcolorData));
			}


			String s1, s2, s3;				 

			// A missing sector time, or one of three characters or fewer, is drawn as a bullet.
			// Only the null case also forces black text, while short values keep their sector
			// color.
			if (dd.S1Time != null) {
				s1 = dd.S1Time;    			  
				holder.s1View.setTextColor(getColor(dd.S1Color));
				if (s1.length() <= 3 )s1 = "•";
			} else {
				s1 = "•";	
				holder.s1View.setTextColor(Color.rgb(0, 0, 0));
			}
			holder.s1View.setText(s1);

			if (dd.S2Time != null) {
				s2 = dd.S2Time;    			  
				holder.s2View.setTextColor(getColor(dd.S2Color));
				if (s2.length() <= 3 )s2 = "•";

			} else {
				s2 = "•";	
				holder.s2View.setTextColor(Color.rgb(0, 0, 0));

			}
			holder.s2View.setText(s2);

			if (dd.S3Time != null) {
				s3 = dd.S3Time;    			  
				holder.s3View.setTextColor(getColor(dd.S3Color));
				if (s3.length() <= 3 )s3 = "•";



			} else {
				s3 = "•";
				holder.s3View.setTextColor(Color.rgb(0, 0, 0));
			}

			holder.s3View.setText(s3);

			String Q1Time = dd.Q1Time.toString();
			String Q2Time = dd.Q2Time.toString();
			String Q3Time = dd.Q3Time.toString();
			String LapTime = dd.LapTime.toString();

			// With no qualifying times the cell shows the lap time, replaced by STOP when that is
			// empty and any sector reads STOP. Otherwise the checks run Q1, Q2, Q3, so the latest
			// non-empty period wins: with Q1 and Q2 set and Q3 empty, Q2's text and Q2Color
			// remain.
			if (Q1Time.isEmpty() && Q2Time.isEmpty() && Q3Time.isEmpty()) {
				String time = LapTime;
				if ((s1.equals("STOP") || s2.equals("STOP") || s3.equals("STOP")) && time.isEmpty()) {
					time = "STOP";
				}

				holder.LapTimeView.setText(time);
				holder.LapTimeView.setTextColor(getColor(dd.LapTimecolorData));	
			} else {
				if (!Q1Time.isEmpty()){
					holder.LapTimeView.setText(Q1Time);
					holder.LapTimeView.setTextColor(getColor(dd.Q1Color));	
				}
				if (!Q2Time.isEmpty()){
					holder.LapTimeView.setText(Q2Time);
					holder.LapTimeView.setTextColor(getColor(dd.Q2Color));	
				}
				if (!Q3Time.isEmpty()){
					holder.LapTimeView.setText(Q3Time);
					holder.LapTimeView.setTextColor(getColor(dd.Q3Color));	
				}
			}

			// Every cell carries carID as an Integer tag so the car can be recovered from any
			// single TextView of the row.
			holder.id = dd.carID;
			holder.posView.setTag(Integer.valueOf(holder.id));
			holder.nameView.setTag(Integer.valueOf(holder.id));
			holder.LapTimeView.setTag(Integer.valueOf(holder.id));
			holder.gapView.setTag(Integer.valueOf(holder.id));
			holder.s1View.setTag(Integer.valueOf(holder.id));
			holder.s2View.setTag(Integer.valueOf(holder.id));
			holder.s3View.setTag(Integer.valueOf(holder.id));
		}    		    	    	
	}

	/**
	 * Listed names map case-insensitively to fixed three-letter codes. Any other name with a dot
	 * and more than four characters after its last dot yields the three characters starting two
	 * past the first dot, case kept: "X. Abcdef" gives "Abc". Other input comes back unchanged.
	 */
	public String getShortName(String Name){    		

		if (Name.equalsIgnoreCase("S. Vettel"))			
		{
			Name = "VET";			
		} else if (Name.equalsIgnoreCase("M. Webber"))			
		{
			Name = "WEB";			
		} else if (Name.equalsIgnoreCase("F. Alonso"))			
		{
			Name = "ALO";			
		} else if (Name.equalsIgnoreCase("F. Massa"))			
		{
			Name = "MAS";			
		} else if (Name.equalsIgnoreCase("J. Button"))			
		{
			Name = "BUT";			
		} else if (Name.equalsIgnoreCase("S. Perez"))			
		{
			Name = "PER";			
		} else if (Name.equalsIgnoreCase("K. Raikkonen"))			
		{
			Name = "RAI";			
		} else if (Name.equalsIgnoreCase("R. Grosjean"))			
		{
			Name = "GRO";			
		} else if (Name.equalsIgnoreCase("N. Rosberg"))			
		{
			Name = "ROS";			
		} else if (Name.equalsIgnoreCase("L. Hamilton"))			
		{
			Name = "HAM";			
		} else if (Name.equalsIgnoreCase("N. Hulkenberg"))			
		{
			Name = "HUL";			
		} else if (Name.equalsIgnoreCase("E. Gutierrez"))			
		{
			Name = "GUT";			
		} else if (Name.equalsIgnoreCase("P. di Resta"))			
		{
			Name = "DIR";			
		} else if (Name.equalsIgnoreCase("A. Sutil"))			
		{
			Name = "SUT";			
		} else if (Name.equalsIgnoreCase("P. Maldonado"))			
		{
			Name = "MAL";			
		} else if (Name.equalsIgnoreCase("V. Bottas"))			
		{
			Name = "BOT";			
		} else if (Name.equalsIgnoreCase("J. Vergne"))			
		{
			Name = "VER";			
		} else if (Name.equalsIgnoreCase("D. Ricciardo"))			
		{
			Name = "RIC";			
		} else if (Name.equalsIgnoreCase("C. Pic"))			
		{
			Name = "PIC";
		} else if (Name.equalsIgnoreCase("G. van der Garde") || Name.equalsIgnoreCase("G. van der Gar"))
		{
			Name = "VDG";
		} else if (Name.equalsIgnoreCase("J. Bianchi"))
		{
			Name = "BIA";
		} else if (Name.equalsIgnoreCase("M. Chilton"))
		{
			Name = "CHI";
		} else if (Name.equalsIgnoreCase("H. Kovalainen"))
		{
			Name = "KOV";
		} else if (Name.equalsIgnoreCase("R. Gonzalez"))
		{
			Name = "GON";
		} else if (Name.equalsIgnoreCase("J. Calado"))
		{
			Name = "CAL";
		} else if (Name.indexOf(".") > 0 && Name.length() > Name.lastIndexOf(".") + 5) {
			Name = Name.substring(Name.indexOf(".") + 2, Name.indexOf(".") + 5);
		}

		return Name;
	}	
	/**
	 * Maps a color code to an ARGB int. Codes 0 to 9 have fixed RGB values, with 2 and 7 sharing
	 * one red, and every other code falls back to the yellow color resource.
	 */
	public int getColor(int ColorData)
	{		
		int color = 0;	
		switch (ColorData) {
		case 0:
			color = Color.rgb(150, 150, 150);         
			break;
		case 1:
			color = Color.rgb(220, 220, 220);            
			break;
		case 2:
		case 7:
			color = Color.rgb( 231, 31, 31);
			break;
		case 3:    	   
			color = Color.rgb(0, 255, 0);
			break;
		case 4: 
			color = Color.rgb(255,0,255);            
			break;   
		case 5: 
			color = Color.rgb(10,255,255);            
			break;   
		case 6: 
			color = Color.rgb(255,255,0);            
			break;               
		case 8:
			color = Color.rgb(20, 20, 20);            
			break;  
		case 9:
			color = Color.rgb(30, 30, 30);            
			break;  
		default:
			color = context.getResources().getColor(R.color.yellow);
		}		 

		return color;
	}

	/**
	 * Decodes the pit icon anew on each call while the driver is in the pits, and returns null
	 * otherwise.
	 */
	public Bitmap getStatusBitmap(DriverData dd) {
		if(dd.isInPits()) {
			return BitmapFactory.decodeResource(context.getResources(), R.drawable.piticon);
		}
		return null;
	}

}
