/*
 * Shows a live message feed and a driver standings table in two tabs and keeps them current. A
 * timer started in onResume and the refresh button both call UpdateTranslation, which passes the
 * highest message id seen so far to a loader Task. The Task downloads messages and session state
 * off the main thread. onLoadFinished hands the result to show_trans, which prepends the new
 * messages, rebuilds the standings and stores the returned msg_id for the next request. The
 * isWorking flag skips new requests while one is pending, and the last result goes into the saved
 * state so a recreated fragment can redraw it.
 */
package ru.f1n.trans;

import android.app.Fragment;
import android.app.LoaderManager;
import android.content.AsyncTaskLoader;
import android.content.Context;
import android.content.Loader;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TabHost;
import android.widget.TextView;

import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONObject;

import ru.f1n.R;

public class TranslationFragment extends Fragment implements LoaderManager.LoaderCallbacks<TranslationText> {

	private List<Pilots> PilotsList;
	private List<TranslationItem> TranslationItems;
	private List<Pilots> TranslationPilots;
	private ListView TranslationItemsList;
	private ListView TranslationlistViewPilots;
	private ProgressBar mHeaderProgressBar;
	private TabHost tabHost_translation;
	private TranslationPilotsadapter TranslationPilotsadapter;
	public TranslationListViewAdapter Translationadapter;
	/**
	 * Last result shown; written to and read from the saved state under the key "text".
	 */
	private TranslationText myTranslationText;
	
	private View layoutView;
	static final int LOADER_ID = 1;
	private Timer timer; 
	
	private final String TAG = "TranslationFragment";
	private List<Pilots> mPilots = null;
	/**
	 * Grows across loads, newest first, and is the backing list of Translationadapter.
	 */
	public List<TranslationItem> currentTranslationitems;
	/**
	 * True from UpdateTranslation until onLoadFinished.
	 */
	private boolean isWorking;
	private ImageButton refreshbtn;
	private final Handler handler = new Handler();
	/**
	 * Id sent with the next request, taken from the last result.
	 */
	private int msg_id = 0;
	

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.d(TAG, "onCreate");
		msg_id = 0;
		}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Log.d(TAG, "onCreateView");
		getActivity().setTitle("F1News");
		
		layoutView = inflater.inflate(R.layout.translation, container, false);
		
		mHeaderProgressBar = (ProgressBar) layoutView.findViewById(R.id.progress_bar);
		if (mHeaderProgressBar != null){
			// Hidden until UpdateTranslation shows it.
			mHeaderProgressBar.setVisibility(View.GONE);
			mHeaderProgressBar.setProgress(0);
			mHeaderProgressBar.setIndeterminate(false);
		}
		
		
		tabHost_translation = (TabHost) layoutView.findViewById(R.id.tabhost_translation);
		// A TabHost found by id must have setup() called before tabs are added.
		tabHost_translation.setup();
		TabHost.TabSpec tabSpec_translation = tabHost_translation.newTabSpec("tag1_translation");
		View v_translation = inflater.inflate(R.layout.tabs_bg, null);
		TextView textontab_translation = (TextView) v_translation.findViewById(R.id.text_tab_header);
		textontab_translation.setText( getResources().getString(R.string.text_tab1_translation) );
		tabSpec_translation.setIndicator(v_translation);
		tabSpec_translation.setContent(R.id.tab1_translation);
		tabHost_translation.addTab(tabSpec_translation);
		
		tabSpec_translation = tabHost_translation.newTabSpec("tag2_translation");
		v_translation = inflater.inflate(R.layout.tabs_bg, null);
		TextView textontab_translation1 = (TextView) v_translation.findViewById(R.id.text_tab_header);
		textontab_translation1.setText( getResources().getString(R.string.text_tab2_translation) );
		tabSpec_translation.setIndicator(v_translation);
		tabSpec_translation.setContent(R.id.tab2_translation);
		tabHost_translation.addTab(tabSpec_translation);
	
		TranslationlistViewPilots = (ListView) layoutView .findViewById(R.id.TranslationlistViewPilots);
		TranslationItemsList = (ListView) layoutView.findViewById(R.id.TranslationlistView);
		
		tabHost_translation
				.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
					public void onTabChanged(String tabId) {
					}
				});
		
		refreshbtn = (ImageButton) layoutView.findViewById(R.id.translation_updbtn);
		
		return layoutView;
	}
	
	@Override
	public void onPause() {
		super.onPause();
		Log.d(TAG, "onPause");
		// A cancelled Timer cannot be scheduled again, so it is dropped here and onResume builds a
		// new one; polling stops while the fragment is paused.
		if (timer != null){
			timer.cancel();
			timer = null;
		}
	}

	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Lets a recreated fragment redraw the last result, with every message shown so far,
		// without a network call. This is null before the first load finishes.
		if (myTranslationText != null) myTranslationText.setTranslationItems(currentTranslationitems);
		outState.putParcelable("text", myTranslationText);
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// On recreation the saved result is drawn at once, without waiting for the first poll.
		if (savedInstanceState != null) {
			myTranslationText = savedInstanceState.getParcelable("text");
			if (myTranslationText != null){ 
				show_trans(myTranslationText);
				msg_id = myTranslationText.getmsg_id();
			}
		}
		else msg_id = 0;
		
		refreshbtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Taps during a pending load are ignored.
				if (isWorking == false) UpdateTranslation(msg_id); 
			}
		});
	}

	@Override
	public void onResume() {
		super.onResume();
		// poll for new messages once a minute; onPause cancels it, so each resume starts it again
		timer = new Timer();
		TimerTask doAsynchronousTask = new TimerTask() 
		{
       
            public void run() 
            {
                // TimerTask runs on the Timer's own thread; posting to the handler moves the call
                // to the thread that created the fragment, where views and the loader manager may
                // be used.
                handler.post(new Runnable() 
                {
                    public void run() 
                    {       
                        try {
							if (isWorking == false) UpdateTranslation(msg_id);
                        }
                        catch (Exception e) {
                        }
                    }
                });
            }
        };
        // Delay 0 starts a load as soon as the fragment resumes.
        timer.schedule(doAsynchronousTask, 0, 60000);
	}
	
	public void UpdateTranslation(int msg_id) {
		Log.d(TAG, "UpdateTranslation msg - " + String.valueOf(msg_id) );
		// Cleared only in onLoadFinished, so timer ticks and taps in between are skipped.
		isWorking = true;
		if (mHeaderProgressBar != null){
			Log.d(TAG, "show pb");
			mHeaderProgressBar.setVisibility(View.VISIBLE);
			mHeaderProgressBar.setIndeterminate(true);
			mHeaderProgressBar.setProgress(mHeaderProgressBar.getMax());
		}
		Bundle bndl = new Bundle();
		bndl.putInt("msg_id", msg_id);
	    // restartLoader replaces an existing loader so the Bundle with the current msg_id reaches
	    // a fresh Task; initLoader would keep the old loader and its old id. forceLoad is needed
	    // because Task does not start loading on its own.
	    Loader<TranslationText> loader = getLoaderManager().getLoader(LOADER_ID);
	    if (loader != null) {
	    	getLoaderManager().restartLoader(LOADER_ID, bndl, this).forceLoad();
	    }
	    else getLoaderManager().initLoader(LOADER_ID, bndl, this).forceLoad();
	}
	
	
	@Override
	public void onLoaderReset(Loader<TranslationText> loader) {
		Log.d(TAG, "onLoaderReset");
	}

	@Override
	public Loader<TranslationText> onCreateLoader(int id, Bundle args) {
		Log.d(TAG, "onCreateLoader");
		Loader<TranslationText> loader = null;
		// Any other id gets null.
		if (id == LOADER_ID) {
		      loader = new Task(getActivity(), args);
		    }
	    return loader;
	}

	@Override
	public void onLoadFinished(Loader<TranslationText> loader,
			TranslationText result) {
		Log.d(TAG, "onLoadFinished");
		// Cleared even when the result is null, so a failed load does not block later polls.
		isWorking = false;
		if (mHeaderProgressBar != null){
			Log.d(TAG, "close pb");
			mHeaderProgressBar.setVisibility(View.GONE);
			mHeaderProgressBar.setProgress(0);
			mHeaderProgressBar.setIndeterminate(false);
		}		
		// Task returns null on failure, so the screen and msg_id stay as they were.
		if (result != null) show_trans(result);
	}

	public void show_trans(TranslationText result) {
		Log.d(TAG, "show_trans");
		try {
			myTranslationText = result;
			// This is the highest message id the loader saw, or the requested id when no messages
			// came back.
			msg_id = myTranslationText.getmsg_id();
			List<TranslationItem> translation_items = myTranslationText.getTranslationItems();
			
		// new messages go to the top of the existing list
		if (currentTranslationitems !=null) {
			// Inserting each item at its own index keeps the batch order: list [5, 4] with batch
			// [7, 6] becomes [7, 6, 5, 4].
			int size = translation_items.size();
            if (size > 0) {
             for(int i = 0; i < size; i++) {
                  TranslationItem object = translation_items.get(i);
                 	 currentTranslationitems.add(i, object);
                     };
           }
            Translationadapter.notifyDataSetChanged();
           }
			
		 else {
			 // The first result's list becomes the adapter's backing list, so later inserts change
			 // that same list object.
			 currentTranslationitems = translation_items;
			 Translationadapter = new TranslationListViewAdapter(getActivity(), R.layout.translation_list, currentTranslationitems);
		 }

			TranslationItemsList.setAdapter(Translationadapter);
			
			String mode = myTranslationText.getmode();
			mPilots = myTranslationText.getPilots();
			// Rebuilt on every result because the adapter fixes its mode at construction.
			TranslationPilotsadapter = new TranslationPilotsadapter(mode, getActivity(), R.layout.position_list, mPilots);
			TranslationPilotsadapter.notifyDataSetChanged();
			
			TranslationlistViewPilots.setAdapter(TranslationPilotsadapter);
			TextView Temp = (TextView) layoutView.findViewById(R.id.translation_temp);
			Temp.setText(myTranslationText.getTemp());
			
			TextView Laps = (TextView) layoutView.findViewById(R.id.translation_laps);
			Laps.setText(myTranslationText.getLaps());
			
			ImageView temp = (ImageView) layoutView.findViewById(R.id.translation_ic_temp);
			temp.setColorFilter(getResources().getColor(R.color.gray_text), PorterDuff.Mode.MULTIPLY);
			
			// "green" gives green; "yellow", "3" or "4" give yellow; "red" gives red; any other
			// value leaves the previous filter in place.
			ImageView Status = (ImageView) layoutView.findViewById(R.id.translation_status);
			if (myTranslationText.getStatus().equals("green")) Status.setColorFilter(getResources().getColor(R.color.green), PorterDuff.Mode.MULTIPLY);
			if (myTranslationText.getStatus().equals("yellow")) Status.setColorFilter(getResources().getColor(R.color.yellow), PorterDuff.Mode.MULTIPLY);
			if (myTranslationText.getStatus().equals("3") || myTranslationText.getStatus().equals("4") ) Status.setColorFilter(getResources().getColor(R.color.yellow), PorterDuff.Mode.MULTIPLY);
			if (myTranslationText.getStatus().equals("red")) Status.setColorFilter(getResources().getColor(R.color.red), PorterDuff.Mode.MULTIPLY);
			
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (mHeaderProgressBar != null){
			mHeaderProgressBar.setVisibility(View.GONE);
		}		
		

	}

	/**
	 * Static, so it holds no reference to the fragment; it keeps only the msg_id from the Bundle,
	 * which stays 0 when args is null.
	 */
	private static final class Task extends
			AsyncTaskLoader<TranslationText> {
		private int msg_id;

		public Task(Context context, Bundle args) {
			super(context);
			if (args != null) {
				msg_id = args.getInt("msg_id");
			}
		}

	     

		@Override
		public TranslationText loadInBackground() {
			try {
				URL urlhtml = new URL("http://livefeed.example/live/msg.json?id=" + String.valueOf(msg_id)); 
				URLConnection conn = urlhtml.openConnection();   
				conn.setConnectTimeout(15000);
				conn.setReadTimeout(15000);
				// Both responses are decoded as windows-1251.
				InputStreamReader rd = new InputStreamReader(conn.getInputStream(), "windows-1251");
				StringBuilder allpage = new StringBuilder();
				int n = 0;
				char[] buffer = new char[40000];
				// read returns -1 at end of stream, which ends the loop; a read of 0 chars appends
				// nothing and loops again.
				while (n >= 0) {
					n = rd.read(buffer, 0, buffer.length);
					if (n > 0)
						allpage.append(buffer, 0, n);
				}
				rd.close();
				
				TranslationText myTranslationText = new TranslationText();
				
				
				JSONObject json;
				JSONArray messages;
				JSONObject post;
				
				json = new JSONObject(allpage.toString());
				messages = json.getJSONArray("messages");
				ArrayList<TranslationItem> TranslationItems = new ArrayList<>(); 
				for (int i = 0; i < messages.length(); i++) {
					post = messages.getJSONObject(i);

					TranslationItem arg = new TranslationItem();
					
					// Keeps the largest id in the batch; with no messages, msg_id stays as
					// requested and the next poll sends the same id.
					if (msg_id < post.getInt("id") ) msg_id = post.getInt("id");
					
					arg.setid(post.getInt("id"));
					arg.setText(post.getString("msg"));
					arg.setTime(post.getString("tm"));
					
					TranslationItems.add(arg);
				}

				myTranslationText.setTranslationItems(TranslationItems);
				myTranslationText.setmsg_id(msg_id);
				
				
				
				Log.d("Pilots", "Start");
				URL urlhtml1 = new URL("http://livefeed.example/live/session.json"); 
				URLConnection conn1 = urlhtml1.openConnection();
				conn1.setConnectTimeout(15000);
				conn1.setReadTimeout(15000);
				InputStreamReader rd1 = new InputStreamReader(conn1.getInputStream(), "windows-1251");
				StringBuilder allpage1 = new StringBuilder();
				int n1 = 0;
				char[] buffer1 = new char[40000];
				while (n1 >= 0) {
					n1 = rd1.read(buffer1, 0, buffer1.length);
					if (n1 > 0) allpage1.append(buffer1, 0, n1);
				}
				rd1.close();
				
				
				
				JSONObject session;
				
				session = new JSONObject(allpage1.toString());
				
				if (session.has("mode")) {
					myTranslationText.setmode(session.getString("mode"));
					Log.d("mode", session.getString("mode"));
				}
				
				if (session.has("flag")) {
					myTranslationText.setStatus(session.getString("flag"));
					Log.d("flag", session.getString("flag"));
				}
				
				// Each of temperature and laps is set only when both of its keys are present; e.g.
				// airtemp 24 and tracktemp 38 give "24/38".
				if ((session.has("airtemp")) && (session.has("tracktemp"))) {
					myTranslationText.setTemp(session.getString("airtemp") + "/" + session.getString("tracktemp"));
					Log.d("airtemp", session.getString("airtemp") + "/" + session.getString("tracktemp"));
				}
				
				if ((session.has("currentlap")) && (session.has("totallaps"))) {
					myTranslationText.setLaps(session.getString("currentlap") + "/" +  session.getString("totallaps"));
					Log.d("currentlap", session.getString("currentlap") + "/" +  session.getString("totallaps"));
				}
				
				
				ArrayList<Pilots> PilotsList = new ArrayList<>(); 
				// Twenty slots with places 0–19 are created first, so drivers go into slots by
				// position, and slots that get no data keep empty strings.
				for (int i = 0; i < 20; i++){
					Pilots Pilot = new Pilots(i);
					PilotsList.add(Pilot);
				}
				
				// "drivers" comes either as an array or as an object keyed by index
				JSONArray driverArray = session.optJSONArray("drivers");
				// With an empty position, a driver takes the previous position plus one: positions
				// "1", "", "5" fill slots 0, 1 and 4. Because this starts at 1, an empty first
				// position fills slot 1. Entries without "position" are skipped, and positions
				// outside 1–20 throw, so the whole load returns null.
				int last_pos = 1;
				JSONObject pos;
				if (driverArray != null) {
				for (int i = 0; i < driverArray.length(); i++) {
					pos = driverArray.getJSONObject(i);

					
					if (pos.has("position")) {
						String pos_string = pos.getString("position"); 
						if (!pos_string.isEmpty()) last_pos = Integer.parseInt(pos_string);
						else ++last_pos;
						Pilots arg = PilotsList.get(last_pos - 1);
						
						
						if (pos.has("name")) arg.setPilotName(pos.getString("name"));
						if (pos.has("gap")) arg.setgap(pos.getString("gap"));
						if (pos.has("best_lap")) arg.setbest(pos.getString("best_lap"));
						if (pos.has("last_lap")) arg.setlap(pos.getString("last_lap"));
						if (pos.has("interval")) arg.setinter(pos.getString("interval"));
						if (pos.has("position")) arg.setplace(last_pos - 1);
						
					
					}


				}
				}
				else {
					// Only the keys "0" to "19" are read. Each entry found needs an integer
					// position from 1 to 20, or the load fails.
					JSONObject drivers = session.optJSONObject("drivers");
					if (drivers != null){
						for (int i = 0; i < 20; i++ ){
							if (drivers.has(String.valueOf(i))) {
								pos = drivers.getJSONObject(String.valueOf(i));
								Pilots arg = PilotsList.get(pos.getInt("position") - 1);
								
								if (pos.has("name")) arg.setPilotName(pos.getString("name"));
								if (pos.has("gap")) arg.setgap(pos.getString("gap"));
								if (pos.has("best_lap")) arg.setbest(pos.getString("best_lap"));
								if (pos.has("last_lap")) arg.setlap(pos.getString("last_lap"));
								if (pos.has("interval")) arg.setinter(pos.getString("interval"));
								if (pos.has("position")) arg.setplace(pos.getInt("position") - 1);
								
							}
						}
					
					}
				}

				myTranslationText.setPilots(PilotsList);
				
				return myTranslationText;
			} catch (IOException e) {
				Log.e("Trans parsing error", e.toString());
				return null;
			} catch (Exception e) {
				Log.e("Trans parsing error", e.toString());
				return null;
			}
		}
	}
}
