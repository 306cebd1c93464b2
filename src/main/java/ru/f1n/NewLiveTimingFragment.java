/*
 * Shows live-timing results for a session chosen in a spinner. The choice is mapped to a
 * ParseConfig key, the config value fetched in the background gives a page URL, and an
 * AsyncTaskLoader downloads that page and parses it into RaceData, which show_trans turns into a
 * list plus lap, temperature and flag views. A Timer started after activity creation and on resume
 * repeats the load every 20 seconds and is cancelled on pause. The isWorking flag is set when a
 * load starts and cleared in onLoadFinished, and keeps both the timer and the refresh button from
 * starting a second load while one runs.
 */
package ru.f1n;

import android.app.Fragment;
import android.app.LoaderManager;
import android.content.AsyncTaskLoader;
import android.content.Context;
import android.content.Loader;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.parse.ConfigCallback;
import com.parse.ParseConfig;
import com.parse.ParseException;

import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.util.Timer;
import java.util.TimerTask;

import ru.f1n.ltnew.LTNewAdapter;
import ru.f1n.ltnew.RaceData;

public class NewLiveTimingFragment extends Fragment implements
        LoaderManager.LoaderCallbacks<RaceData> {
    /**
     * The only loader id; onCreateLoader builds a Task for this id and returns null for any other.
     */
    final static int LOADER_ID = 1;
    private String TAG = "NewLiveTimingFragment";
    /**
     * Page URL read from the config for the current mode; it stays null until a config fetch
     * succeeds and is passed to every load.
     */
    private String link;
    /**
     * Config key for the selected mode, also sent to the loader as the mode; it is empty when the
     * spinner label matches none of the known labels.
     */
    private String config_var_name;
    private ListView list;
    private Spinner mode;
    private ProgressBar pb, mHeaderProgressBar;
    private TextView tv, tv_temp, tv_laps, tv_flag;
    private View gap, header;
    private ImageButton update;
    private Timer timer;

    /**
     * True from the start of updateList until onLoadFinished runs.
     */
    private boolean isWorking;
    /**
     * Timer ticks post to this handler, so updateList runs on the handler's thread rather than on
     * the Timer's own background thread.
     */
    private final Handler handler = new Handler();


    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        getActivity().setTitle("Live timing");

        View v = inflater.inflate(R.layout.livetiming_new, container, false);
        mode = v.findViewById(R.id.lt_new_mode);
        list = v.findViewById(R.id.lt_new_list);
        pb = v.findViewById(R.id.lt_new_pb);
        tv = v.findViewById(R.id.lt_new_tv);
        tv_temp = v.findViewById(R.id.lt_tv_temp);
        tv_laps = v.findViewById(R.id.lt_tv_laps);
        tv_flag = v.findViewById(R.id.lt_tv_flag);
        gap = v.findViewById(R.id.position_list_gap);
        update = v.findViewById(R.id.lt_update);
        header = v.findViewById(R.id.lt_new_header);
        mHeaderProgressBar = v.findViewById(R.id.progress_bar);

        // Initially the refresh button is shown and the header progress bar is hidden in its
        // place; the two swap while a load runs.
        if (mHeaderProgressBar != null) {
            update.setVisibility(View.VISIBLE);
            mHeaderProgressBar.setVisibility(View.INVISIBLE);
            mHeaderProgressBar.setProgress(0);
            mHeaderProgressBar.setIndeterminate(false);
        }

        return v;
    }


    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Setting this adapter makes the spinner report its first entry as selected, which runs
        // updateView for the initial mode without any user action.
        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(getActivity(), R.array.mode, android.R.layout.simple_spinner_item);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        mode.setAdapter(adapter);

        mode.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // updateView only starts an asynchronous config fetch, so the loading state set
                // below appears at once and is replaced when the fetch or the load finishes.
                updateView();
                pb.setVisibility(View.VISIBLE);
                list.setVisibility(View.GONE);
                header.setVisibility(View.GONE);
                tv_laps.setVisibility(View.GONE);
                tv_temp.setVisibility(View.GONE);
                tv.setVisibility(View.GONE);
            }

            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        update.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                if (!isWorking) updateList();
            }
        });

        // onResume also calls startTimer, so on first display the timer is created twice and the
        // second call replaces the first.
        startTimer();
    }

    public void startTimer() {
        // only one refresh timer may run at a time
        if (timer != null) {
            timer.cancel();
        }
        timer = new Timer();
        TimerTask doAsynchronousTask = new TimerTask() {
            @Override
            public void run() {
                // TimerTask.run executes on the Timer thread; posting to the handler lets
                // updateList use the loader manager and views from the handler's thread.
                handler.post(new Runnable() {
                    public void run() {
                        try {
                            // Any exception is swallowed inside the posted runnable; the next tick
                            // 20 seconds later simply tries again.
                            if (!isWorking) updateList();
                        } catch (Exception ignored) {
                        }
                    }
                });
            }
        };
        // With a delay of 0 the first tick fires at once, when link may still be null; Task's URL
        // construction then fails and the load returns an empty RaceData.
        timer.schedule(doAsynchronousTask, 0, 20000); //execute in every 20000 ms
    }

    public void updateView() {
        // Each comparison checks the label against one fixed spinner entry; the gap column is
        // shown only for the qualifying and race entries.
        String selected_mode = (String) mode.getSelectedItem();
        config_var_name = "";

        if (selected_mode.equals("Практика 1")) {
            config_var_name = "Practice1";
            gap.setVisibility(View.GONE);
        }
        if (selected_mode.equals("Практика 2")) {
            config_var_name = "Practice2";
            gap.setVisibility(View.GONE);
        }
        if (selected_mode.equals("Практика 3")) {
            config_var_name = "Practice3";
            gap.setVisibility(View.GONE);
        }
        if (selected_mode.equals("Квалификация")) {
            config_var_name = "Qualifying";
            gap.setVisibility(View.VISIBLE);
        }
        if (selected_mode.equals("Гонка")) {
            config_var_name = "Race";
            gap.setVisibility(View.VISIBLE);
        }

        // An empty key skips the fetch entirely, leaving the loading state the spinner listener
        // set.
        if (!config_var_name.isEmpty()) {
            ParseConfig.getInBackground(new ConfigCallback() {
                @Override
                public void done(ParseConfig config, ParseException e) {
                    if (e == null) {
                        // A missing key gives null and switches to the message view; an empty
                        // string loads nothing and keeps the loading state.
                        link = config.getString(config_var_name);
                        if (link != null) {
                            if (!link.isEmpty()) {
                                updateList();
                            }
                        } else {
                            list.setVisibility(View.GONE);
                            pb.setVisibility(View.GONE);
                            tv_laps.setVisibility(View.GONE);
                            tv_temp.setVisibility(View.GONE);
                            header.setVisibility(View.GONE);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        Log.d(TAG, "Config retrieved failed.");
                        list.setVisibility(View.GONE);
                        pb.setVisibility(View.GONE);
                        tv_laps.setVisibility(View.GONE);
                        tv_temp.setVisibility(View.GONE);
                        header.setVisibility(View.GONE);
                        tv.setVisibility(View.VISIBLE);
                    }
                }
            });
        }
    }

    public void updateList() {// Todo: запоминать позицю скрола - сейчас листвью всегда вверх
        // Set before the loader starts; only onLoadFinished clears it.
        isWorking = true;
        if (mHeaderProgressBar != null) {
            Log.d(TAG, "show pb");
            mHeaderProgressBar.setVisibility(View.VISIBLE);
            update.setVisibility(View.INVISIBLE);
            mHeaderProgressBar.setIndeterminate(true);
            mHeaderProgressBar.setProgress(mHeaderProgressBar.getMax());
        }
        // The bundle carries the current link and mode to onCreateLoader, which hands it to the
        // new Task.
        Bundle bndl = new Bundle();
        bndl.putString("link", link);
        bndl.putString("mode", config_var_name);
        Loader<RaceData> loader = getLoaderManager().getLoader(LOADER_ID);
        // initLoader would reuse an existing loader and ignore the new bundle, so once one exists
        // restartLoader replaces it so a changed mode or link takes effect. forceLoad is needed in
        // both branches because Task does not override onStartLoading, and AsyncTaskLoader does
        // not start loading by itself.
        if (loader != null) {
            getLoaderManager().restartLoader(LOADER_ID, bndl, this).forceLoad();
        } else {
            getLoaderManager().initLoader(LOADER_ID, bndl, this).forceLoad();
        }
    }

    public void onLoaderReset(Loader<RaceData> loader) {
        Log.d(TAG, "onLoaderReset");
    }

    public Loader<RaceData> onCreateLoader(int id, Bundle args) {
        Log.d(TAG, "onCreateLoader");
        Loader<RaceData> loader = null;
        if (id == LOADER_ID) loader = new Task(getActivity(), args);
        return loader;
    }

    public void onLoadFinished(Loader<RaceData> loader, RaceData result) {
        Log.d(TAG, "onLoadFinished");
        // Cleared before the result is handled, so the timer and button work again even when the
        // result is null.
        isWorking = false;
        if (mHeaderProgressBar != null) {
            Log.d(TAG, "close pb");
            mHeaderProgressBar.setVisibility(View.INVISIBLE);
            update.setVisibility(View.VISIBLE);
            mHeaderProgressBar.setProgress(0);
            mHeaderProgressBar.setIndeterminate(false);
        }
        // A null result leaves whatever the list and header showed before.
        if (result != null) show_trans(result);
    }

    /**
     * A new LTNewAdapter is built and set on each call instead of updating the previous one. A
     * RaceData flagged as an error and any exception thrown while filling the views both end with
     * the message view tv shown and the list hidden.
     */
    public void show_trans(RaceData result) {
        Log.d(TAG, "show_trans");

        try {
            if (!result.isError()) {
                Log.d(TAG, "Show result");
                LTNewAdapter adapter = new LTNewAdapter(getActivity(), result);
                list.setAdapter(adapter);
                adapter.notifyDataSetChanged();

                list.setVisibility(View.VISIBLE);
                tv_laps.setText(result.getLaps());
                tv_laps.setVisibility(View.VISIBLE);
                tv_temp.setText(result.getTemp());
                tv_temp.setVisibility(View.VISIBLE);
                header.setVisibility(View.VISIBLE);
                pb.setVisibility(View.GONE);
                tv.setVisibility(View.GONE);

                // "C" and any unknown letter hide the badge, "S" shows "SC" on yellow, and "Y" and
                // "R" show a blank yellow or red block. A null flag makes the switch throw a
                // NullPointerException, which the catch below turns into the message view.
                switch (result.getFlag()) {
                    case "C":
                        tv_flag.setVisibility(View.INVISIBLE);
                        break;
                    case "S":
                        tv_flag.setVisibility(View.VISIBLE);
                        tv_flag.setText("SC");
                        tv_flag.setBackgroundColor(Color.YELLOW);
                        break;
                    case "Y":
                        tv_flag.setVisibility(View.VISIBLE);
                        tv_flag.setText("  ");
                        tv_flag.setBackgroundColor(Color.YELLOW);
                        break;
                    case "R":
                        tv_flag.setVisibility(View.VISIBLE);
                        tv_flag.setText("  ");
                        tv_flag.setBackgroundColor(Color.RED);
                        break;
                    default:
                        tv_flag.setVisibility(View.INVISIBLE);
                        break;
                }
            } else {
                list.setVisibility(View.GONE);
                tv_laps.setVisibility(View.GONE);
                tv_temp.setVisibility(View.GONE);
                header.setVisibility(View.GONE);
                pb.setVisibility(View.GONE);
                tv.setVisibility(View.VISIBLE);
            }
        } catch (Exception e) {
            list.setVisibility(View.GONE);
            tv_laps.setVisibility(View.GONE);
            tv_temp.setVisibility(View.GONE);
            header.setVisibility(View.GONE);
            pb.setVisibility(View.GONE);
            tv.setVisibility(View.VISIBLE);
            e.printStackTrace();
        }
        if (mHeaderProgressBar != null) {
            mHeaderProgressBar.setVisibility(View.INVISIBLE);
            update.setVisibility(View.VISIBLE);
        }
    }

    public void onPause() {
        super.onPause();
        Log.d(TAG, "onPause");
        // A cancelled Timer cannot be rescheduled, so it is dropped here and onResume creates a
        // new one through startTimer.
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }

    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    public void onResume() {
        super.onResume();
        Log.d(TAG, "onResume");
        startTimer();
    }

    /**
     * Static, so it holds no reference to the fragment; it keeps only the link and mode copied
     * from the bundle, and a null bundle leaves both null.
     */
    private static final class Task extends AsyncTaskLoader<RaceData> {
        private String link;
        private String mode;


        public Task(Context context, Bundle args) {
            super(context);
            if (args != null) {
                link = args.getString("link");
                mode = args.getString("mode");
            }
        }

        public RaceData loadInBackground() {
            RaceData raceData;
            try {
                URL urlhtml = new URL(link);
                URLConnection conn = urlhtml.openConnection();
                // The response bytes are decoded as windows-1251.
                InputStreamReader rd = new InputStreamReader(conn.getInputStream(), "windows-1251");

                StringBuilder allpage = new StringBuilder();
                int n = 0;
                // Reads chunks of up to 40000 characters until read returns -1; a read of zero
                // characters just loops again.
                char[] buffer = new char[40000];
                while (n >= 0) {
                    n = rd.read(buffer, 0, buffer.length);
                    if (n > 0) allpage.append(buffer, 0, n);
                }
                rd.close();

                raceData = new RaceData();
                raceData.setMode(mode);

                int idx = 0;
                while (allpage.indexOf("SP._input_(", idx) != -1) {
                    // The "'," and ");" searches start at the call's prefix, so text before it
                    // can't match.
                    idx = allpage.indexOf("SP._input_(", idx);
                    // The offset 12 is the length of the text "SP._input_('". For example, with a
                    // call SP._input_('lap',12); the type is "lap", the data is "12", and idx then
                    // moves just past ");".
                    String type = allpage.substring(allpage.indexOf("SP._input_('", idx) + 12, allpage.indexOf("',", idx));
                    String data = allpage.substring(allpage.indexOf("',", idx) + 2, allpage.indexOf(");", idx));
                    raceData._input_(type, data);
                    idx = allpage.indexOf(");", idx) + 2;
                }
                // Called once, after every call found on the page has been passed to _input_.
                raceData.parseData();

            } catch (IOException e) {
                Log.e("Trans parsing error", e.toString());
                raceData = new RaceData();
            } catch (Exception e) {
                Log.e("Trans parsing error", e.toString());
                raceData = new RaceData();
            }
            return raceData;
        }
    }

}
