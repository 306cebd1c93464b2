/*
 * Shows the newest item of one fixed news feed in a home-screen widget and opens that item when it
 * is tapped. onUpdate builds a RemoteViews with three tap targets and then calls UpdateWidget,
 * which starts a background Task that parses the feed and fetches the item's image. Task's
 * onPostExecute writes into the same remoteViews field, so onUpdate must have built it first, and
 * then pushes it to every instance of this provider. The shown item's link is kept in default
 * shared preferences under "widgetLink", which onReceive reads when the news is tapped.
 */
package ru.f1n.widget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.RemoteViews;

import java.io.InputStream;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.TimeZone;

import ru.f1n.FakeStartActivity;
import ru.f1n.HTMLActivity;
import ru.f1n.R;
import ru.f1n.RSSItem;
import ru.f1n.RSSParser;

public class Widget extends AppWidgetProvider {
	
	public static String UPDATE_BTN_ACTION = "UpdateWidget";
	public static String STAR_BTN_ACTION = "StartLinkWidget";
	private final String TAG = "Widget";
	/**
	 * Locale.ENGLISH keeps day and month names in this pattern fixed, so the constant date in
	 * UpdateWidget parses whatever the device locale is.
	 */
	public static final SimpleDateFormat sdf = new SimpleDateFormat("EEE MMM dd HH:mm:ss yyyy", Locale.ENGLISH);	
	RemoteViews remoteViews;
	ComponentName watchWidget;
	private Task mTask;
	
	@Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
		Log.d(TAG, "onUpdate");
		remoteViews = new RemoteViews(context.getPackageName(), R.layout.widget);
		
		//Обработчик нажатия для запуска приложения
		Intent launchAppIntent = new Intent(context, FakeStartActivity.class);		
		// FLAG_UPDATE_CURRENT makes an existing matching PendingIntent take this intent's extras.
		PendingIntent launchAppPendingIntent = PendingIntent.getActivity(context, 0, launchAppIntent, PendingIntent.FLAG_UPDATE_CURRENT);		
		remoteViews.setOnClickPendingIntent(R.id.widget_app, launchAppPendingIntent); 	
		
		//Кнопка обновления		
		Intent update = new Intent(context, Widget.class); 		
        update.setAction(UPDATE_BTN_ACTION);
        // The broadcast comes back to this provider's onReceive, which matches it by action.
        PendingIntent updatePendingIntent = PendingIntent.getBroadcast(context, 0, update, 0);
        remoteViews.setOnClickPendingIntent(R.id.widget_refersh, updatePendingIntent);
        //Повесим обработчик нажатия на рисунок и текст для открытия новости
        Intent startnews = new Intent(context, Widget.class);
        startnews.setAction(STAR_BTN_ACTION);
		// Request code 0 is shared with the refresh intent, but the actions differ, so the two
		// intents do not match and each gets its own PendingIntent.
		PendingIntent startPendingIntent = PendingIntent.getBroadcast(context, 0, startnews, 0);
    	remoteViews.setOnClickPendingIntent(R.id.widget_img, startPendingIntent); 
    	remoteViews.setOnClickPendingIntent(R.id.widget_news, startPendingIntent);
        
    	//Обновляем виджет новостями с f1news.ru
    	UpdateWidget(context, appWidgetManager);
        
	}	

	public void UpdateWidget(Context context, AppWidgetManager appWidgetManager) {			
		Log.d(TAG, "UpdateWidget");
		ArrayList<String> feeds = new ArrayList<String>();
		feeds.add("http://www.f1news.ru/export/news.xml");
		ArrayList<String> encodings = new ArrayList<String>();
		encodings.add("utf-8");
		// The lists are indexed together: feed i is read with encoding i.
		Date lastdateinlist = new Date();
		try {
			// Passed to RSSParser as its date argument, together with the flag true.
			lastdateinlist = sdf.parse("Sat Jan 01 00:00:01 2000");
		} catch (ParseException e1) {e1.printStackTrace();}
		
		mTask = new Task(context, feeds, lastdateinlist, true, encodings, appWidgetManager);
		mTask.execute();
	}
	
	@Override
    public void onReceive(Context context, Intent intent) {
		// Actions other than the two custom ones reach super.onReceive below, which hands the
		// standard widget update broadcast to onUpdate.
		if (intent.getAction().equals(UPDATE_BTN_ACTION)) {			
			Log.d(TAG, "onReceive - "+ UPDATE_BTN_ACTION);
			AppWidgetManager appWidgetManager= AppWidgetManager.getInstance(context);
			// onUpdate builds the views with their click handlers and then calls UpdateWidget.
			onUpdate(context, appWidgetManager, appWidgetManager.getAppWidgetIds(new ComponentName(context, Widget.class)));
		} else if (intent.getAction().equals(STAR_BTN_ACTION)) {
			Log.d(TAG, "onReceive - "+STAR_BTN_ACTION);

			SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
			// If nothing has been saved yet, the empty default sends the tap to the start activity
			// instead.
			String link = sharedPref.getString("widgetLink", "");
			
			if (!link.isEmpty()) { 				
       		 Log.d(TAG, link);
       		 Intent Htmlintent = new Intent(context, HTMLActivity.class);
	   	     // A receiver context is not an activity, so a new task is needed to start one.
	   	     Htmlintent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);		   	     
	   	     Htmlintent.putExtra(HTMLActivity.url_string, link);
	   	     context.startActivity(Htmlintent);   	        		 
	         } else {
	        	Intent Startintent = new Intent(context, FakeStartActivity.class);
	        	Startintent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	        	context.startActivity(Startintent);	        	
	         }			
		}	
		super.onReceive(context, intent);
    }
	
	private final class Task extends AsyncTask<String, Integer, RSSItem> {		
		private ArrayList<String> urls;
		private Date lastdate;
		private boolean val;
		private ArrayList<String> encodings;
		private Context mContext; 		 
		private AppWidgetManager appWidgetManager;
		
 		public Task(Context context, ArrayList<String> urls, Date lastdatevalue, boolean val, 
				ArrayList<String> encodings, AppWidgetManager appWidgetManager) {			
			mContext=context;
			this.urls = urls;
			this.encodings = encodings;
			lastdate = lastdatevalue;
			this.val = val;
			this.appWidgetManager = appWidgetManager;
		}
         
        protected void onPreExecute(){}        
        protected void onCancelled() {}
        protected void onProgressUpdate(Integer... percent) {}
        
        @Override
        protected RSSItem doInBackground(String... param){
        	RSSItem result;        	        	
        	Log.d(TAG, Thread.currentThread().getName());        	        
        	
        	try {
        		// Only the first feed and the first item are used; an empty item list throws, and
        		// the catch turns that into null.
        		RSSParser rssReader = new RSSParser(urls.get(0), lastdate, mContext, val, encodings.get(0));
        	    result = (RSSItem) rssReader.getItems().get(0);        	        	     
        	    if (result.getEnclosure() != null)
        	    {
        	        // The enclosure URL is downloaded. If the data cannot be decoded, decodeStream
        	        // returns null and the item keeps no image.
        	        InputStream in = (InputStream)new URL(result.getEnclosure()).getContent();
        	        Bitmap b = BitmapFactory.decodeStream(in);
        	        in.close();
        	        if (b!=null) { 
        	        	result.setImage(b);
        	        }
        	    }        	    
        	}
        	catch (Exception e){
				// A null result makes onPostExecute skip the update, so the widget keeps what it
				// last showed.
				result = null;        		
        	}
        	return result;
        }
        
        protected void onPostExecute(RSSItem result){        	
        	Log.d(TAG, "Task end - "+result);
        	if (result!= null) {        		        		
        		// An empty link leaves the previously saved link in place.
        		if (!result.getLink().isEmpty()) {        
	        		 SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(mContext);
	        		 SharedPreferences.Editor editor = sharedPref.edit();
	        		 editor.putString("widgetLink", result.getLink());	        		 
	        		 editor.commit();
        		}
				watchWidget = new ComponentName(mContext, Widget.class);
	        	remoteViews.setTextViewText(R.id.widget_text, result.getTitle());
	        	
	        	// Whole days are found by integer division. For example, 30 hours gives 1 and
	        	// shows a weekday, 90 minutes gives 0 hours 1 and shows "1 ч. назад", and 45
	        	// minutes gives "45 мин. назад".
	        	long days = (new Date().getTime()-result.getPubdate().getTime())/(1000 * 60 * 60 * 24);
	    		if (days == 0) { // Новость вышла менее суток назад
	    			long hours = (new Date().getTime()-result.getPubdate().getTime())/(60 * 60 * 1000);
	    			if (hours == 0) { // Новость вышла менее часа назад	
	    				long minutes = (new Date().getTime()-result.getPubdate().getTime())/(60 * 1000);
	    				remoteViews.setTextViewText(R.id.widget_date, (String.valueOf(minutes) +" мин. назад" ));
	    			} else
	    				remoteViews.setTextViewText(R.id.widget_date, (String.valueOf(hours) +" ч. назад" ));
	        	} else if (days < 7) { // Новость вышла менее недели назад
	        		TimeZone MyTimezone = TimeZone.getDefault();
					GregorianCalendar c = new GregorianCalendar(MyTimezone);
		    		c.setTime (result.getPubdate());
		    		// The full weekday name, in the device's time zone and language.
		    		String dow = c.getDisplayName (Calendar.DAY_OF_WEEK,  Calendar.LONG, Locale.getDefault());
		    		remoteViews.setTextViewText(R.id.widget_date, dow);		    		
	        	} else { //Новость вышла более недели назад
	    			remoteViews.setTextViewText(R.id.widget_date, sdf.format(result.getPubdate()));
	    		}
	        	
	        	if (result.getImage() != null)
	        		remoteViews.setBitmap(R.id.widget_img, "setImageBitmap", result.getImage());
	        	// Every instance of this provider gets the same views.
	        	appWidgetManager.updateAppWidget(watchWidget, remoteViews);
        	}
        }
	}
}
