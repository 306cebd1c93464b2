/*
 * Shows the live timing table and keeps it current from a background feed. onCreate binds a list
 * adapter, creates a handler, and starts LiveTiming on a worker thread with the login and password
 * from the launching intent. The feed reports through handler messages. Parsed data recolours the
 * track status bar from the shared RaceData and re-sorts the list, while an error shows a dialog
 * that closes the screen. Leaving by the Up arrow finishes the activity, and onDestroy then stops
 * the feed.
 */
package ru.f1n.lt;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.WindowManager;
import android.widget.ListView;
import android.widget.TextView;

import ru.f1n.R;

public class F1LTActivity extends Activity { 
	private LiveTimingAdapter sessionAdapter;
	private RaceData raceData = null;
	private Handler h;
	private ListView listView;
	Context c;
	private ActionBar actionBar;
	private Thread t;
	private LiveTiming lt;
	private String mylogin;
	private String mypass;
	
	TextView tvInfo;
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    	setContentView(R.layout.livetiming);
    	actionBar = getActionBar();
    	actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setDisplayShowTitleEnabled(true);
		actionBar.setTitle("Live Timing");
		Intent intent = getIntent();
    	mylogin  = intent.getStringExtra("login");
    	mypass = intent.getStringExtra("pass");
    	Log.d("login 1", mylogin);
    	raceData = RaceData.getInstance();
    	c = this;
    	sessionAdapter = new LiveTimingAdapter(this);
    	listView = (ListView) findViewById(R.id.LiveTimingList);
    	listView.setAdapter(sessionAdapter);
		// The handler is created with no Looper argument on the UI thread, so handleMessage runs
		// there and may touch views whichever thread sends the messages.
		h = new Handler() {
            @Override
            public void handleMessage(Message msg) {
               	Bundle data = msg.getData();
               	
                // Each message must carry an Event string; a message without one throws here.
                if (data.getString("Event").equals("New data parsed")) {
                	TextView Status = (TextView)findViewById(R.id.track_status);
                	// Codes other than 2, 4 and 5, such as 3, fall to default and show green. Code
                	// 4 only writes SC and keeps the previous background colour.
                	switch(raceData.flagStatus){
                		default:
                		case 0: case 1:	Status.setBackgroundColor(getResources().getColor(R.color.green));Status.setText("  ");break;
                		case 2:			Status.setBackgroundColor(getResources().getColor(R.color.yellow));Status.setText("  ");break;
                		case 4:			Status.setText("SC");break;
                		case 5:			Status.setBackgroundColor(getResources().getColor(R.color.red));Status.setText("  ");
                	}
                	// The list is sorted before notifying so the redrawn rows appear in the new
                	// order.
                	sessionAdapter.sortDrivers();
                	sessionAdapter.notifyDataSetChanged();
                }
                if (data.getString("Event").equals("Error")) {
                	// If the window is already gone, show throws BadTokenException, which is
                	// swallowed, so the error goes unshown.
                	try {
                    	String alertmsg = "Не могу подключиться к серверу!";
                		AlertDialog.Builder builder = new AlertDialog.Builder(c);
                		builder.setMessage(alertmsg).setCancelable(false)
                		.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                			public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                                finish();
                			}
                		});
                		AlertDialog alert = builder.create();
                		alert.show();
                		alert.getButton(DialogInterface.BUTTON_POSITIVE);
                	} catch (WindowManager.BadTokenException e) {}
                }
            }
		};
		lt = new LiveTiming(h);
		t = new Thread(new Runnable() {
			public void run() {
				// start is called off the UI thread, and its results reach the screen only through
				// h.
				lt.start(mylogin, mypass);
			}
		});
		t.start();
    }
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
    	return true;
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // The Up arrow enabled in onCreate just closes the screen.
            case android.R.id.home:
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }
    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();       
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The feed's thread and connection end with the screen; a recreated one starts its own.
        lt.stop();
    }
}
