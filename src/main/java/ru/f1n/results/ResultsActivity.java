/*
 * Shows one event's race or qualifying results under a flag image. The intent's url, event and
 * name extras choose the data source, the flag and the toolbar title. A list kept in the saved
 * instance state is shown directly; otherwise a loader downloads the JSON on a background thread,
 * and onLoadFinished passes the rows to show_result. show_result stores the list in mitems, which
 * onSaveInstanceState writes back, so a recreated activity can skip the download.
 */
package ru.f1n.results;

import android.app.LoaderManager;
import android.content.AsyncTaskLoader;
import android.content.Context;
import android.content.Intent;
import android.content.Loader;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

import ru.f1n.R;

public class ResultsActivity extends ActionBarActivity implements
        LoaderManager.LoaderCallbacks<ArrayList<Results>> {

    private Toolbar actionbar;
    private ListView lv;
    /**
     * Last list shown; it is saved under "items" so a recreated activity can show it again without
     * reloading.
     */
    private ArrayList<Results> mitems;
    private String rssurl;
    /**
     * Id passed to initLoader; onCreateLoader builds a Task only for id 1, which matches this
     * value.
     */
    static final int LOADER_ID=1;
    private final String TAG = "ResultsActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(TAG, "onCreate");

        Intent intent = getIntent();
        // This URL chooses the header columns and is also passed to the loader as the address to
        // fetch.
        rssurl = intent.getStringExtra("url");
        // The event extra arrives as a string; Integer.valueOf throws NumberFormatException if it
        // is missing or not a number.
        int ev = Integer.valueOf(intent.getStringExtra("event"));

        setContentView(R.layout.list_with_image);
        ImageView im = (ImageView)findViewById(R.id.lwi_imageView);
        // Maps event indexes 0 to 18 to flag images; any other value leaves the ImageView as the
        // layout defines it.
        switch (ev) {
        	case 0:
            im.setImageResource(R.drawable.aus);
                    break;
        	case 1:
                im.setImageResource(R.drawable.mal);
                        break;
        	case 2:
                im.setImageResource(R.drawable.chn);
                        break;
        	case 3:
                im.setImageResource(R.drawable.bah);
                        break;
        	case 4:
                im.setImageResource(R.drawable.spa);
                        break;
        	case 5:
                im.setImageResource(R.drawable.mon);
                        break;
        	case 6:
                im.setImageResource(R.drawable.can);
                        break;
        	case 7:
                im.setImageResource(R.drawable.ast);
                        break;
        	case 8:
                im.setImageResource(R.drawable.gbr);
                        break;
        	case 9:
                im.setImageResource(R.drawable.ger);
                        break;
        	case 10:
                im.setImageResource(R.drawable.hun);
                        break;
        	case 11:
                im.setImageResource(R.drawable.bel);
                        break;
        	case 12:
                im.setImageResource(R.drawable.ita);
                        break;
        	case 13:
                im.setImageResource(R.drawable.sin);
                        break;
        	case 14:
                im.setImageResource(R.drawable.jpn);
                        break;
        	case 15:
                im.setImageResource(R.drawable.rus);
                        break;
        	case 16:
                im.setImageResource(R.drawable.usa);
                        break;
        	case 17:
                im.setImageResource(R.drawable.bra);
                        break;
        	case 18:
                im.setImageResource(R.drawable.abu);
                        break;
        }

        lv = (ListView) findViewById(R.id.lwi_listView);
        // indexOf > 0 is true whenever "qualifying" appears after the first character, as in any
        // full URL. Such lists get Q1/Q2/Q3 columns and all others get Grid/Time/Status. The
        // header is added here, before show_result sets an adapter.
        if (rssurl.indexOf("qualifying") > 0) lv.addHeaderView(createHeader("Q1","Q2","Q3"));
        else lv.addHeaderView(createHeader("Grid","Time","Status"));

        // Styling action bar
        actionbar = (Toolbar) findViewById(R.id.toolbar);
        // The toolbar's navigation arrow closes the activity, just as the home item does in
        // onOptionsItemSelected.
        if (actionbar != null) {
            actionbar.setNavigationIcon(R.drawable.ic_arrow_left_white_24dp);
            actionbar.setTitle(intent.getStringExtra("name"));
            actionbar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finish();
                }
            });
        }

        // Load list
        if (savedInstanceState != null) {
            // A restored list needs Results to be Parcelable. When nothing was saved, updateItems
            // fetches the data instead.
            mitems = savedInstanceState.getParcelableArrayList("items");
            if (mitems != null) {
                show_result(mitems);
            } else updateItems();
        } else updateItems();
    }

    /**
     * Starts loader LOADER_ID with the URL in its args. initLoader reuses an existing loader with
     * that id, so onCreateLoader runs only when none exists yet.
     */
    public void updateItems() {
        Bundle bndl = new Bundle();
        bndl.putString("url", rssurl);
        getLoaderManager().initLoader(LOADER_ID, bndl, this);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saves the list last shown. It may be null before any load finishes, and onCreate then
        // falls back to updateItems.
        outState.putParcelableArrayList("items", mitems);
    }

    /**
     * Builds the header from the same results layout as the data rows, so its three columns line
     * up with theirs; the dark gray background sets it apart from the grey rows.
     */
    View createHeader(String text1, String text2, String text3) {
        View v = getLayoutInflater().inflate(R.layout.results, null);
        v.findViewById(R.id.results_layout).setBackgroundColor(getResources().getColor(R.color.devider_darkgray));
        ((TextView) v.findViewById(R.id.results1)).setText(text1);
        ((TextView) v.findViewById(R.id.results2)).setText(text2);
        ((TextView) v.findViewById(R.id.results3)).setText(text3);
        return v;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;
        // The home item finishes the activity and reports the event as handled; all other items go
        // to the superclass.
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                result = true;
                break;
            default:
                result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    @Override
    public void onLoaderReset(Loader<ArrayList<Results>> loader) {
        // Nothing is cleared here; the adapter keeps showing the last list.
        Log.d(TAG, "onLoaderReset");
    }



    @Override
    public Loader<ArrayList<Results>> onCreateLoader(int id, Bundle args) {
        Log.d(TAG, "onCreateLoader");
        Loader<ArrayList<Results>> loader=null;
        if (id == 1) {
            loader=new Task(this, args);
        }
        // Loader's default onStartLoading does nothing, so forceLoad is what starts
        // loadInBackground.
        loader.forceLoad();
        return(loader);
    }

    @Override
    public void onLoadFinished(Loader<ArrayList<Results>> loader,
                               ArrayList<Results> result) {
        Log.d(TAG, "onLoadFinished");
        // Failed loads arrive as empty lists, which show only the header row.
        if (result != null) {
            show_result(result);
        }
    }

    /**
     * Static, so it keeps no reference to the activity; it holds only the application context.
     */
    static private final class Task extends AsyncTaskLoader<ArrayList<Results>> {

        private String url;
        private Context mContext;

        public Task(Context context, Bundle args) {
            super(context);
            this.mContext = context.getApplicationContext();
            // Without args, url stays null. new URL(null) then throws MalformedURLException, which
            // the IOException branch turns into an empty list.
            if (args != null) {
                url = args.getString("url");
            }
        }

        @Override
        public ArrayList<Results> loadInBackground() {

            ArrayList<Results> myResults;

            try {
                URL urlhtml = new URL(this.url);
                URLConnection conn = urlhtml.openConnection();
                // The response bytes are decoded as windows-1251 before JSON parsing.
                InputStreamReader rd = new InputStreamReader(conn.getInputStream(), "windows-1251");
                StringBuilder allpage = new StringBuilder();
                int n = 0;
                char[] buffer = new char[40000];
                // Reads chunks of up to 40000 chars until read returns -1; a read of 0 chars
                // appends nothing and the loop continues.
                while (n >= 0) {
                    n = rd.read(buffer, 0, buffer.length);
                    if (n > 0) allpage.append(buffer, 0, n);
                }
                rd.close();

                myResults = new ArrayList<>();

                // Follows the path MRData.RaceTable.Races and uses only the first race. An empty
                // Races array makes getJSONObject(0) throw, and the catch below handles it.
                JSONObject json = new JSONObject(allpage.toString());
                JSONObject mrData = json.getJSONObject("MRData");
                JSONObject raceTable = mrData.getJSONObject("RaceTable");
                JSONArray races = raceTable.getJSONArray("Races");
                JSONObject race = races.getJSONObject(0);
                // Starts empty, so a race with neither key yields no rows. If both keys exist,
                // Results wins because it is checked second.
                JSONArray thisResults = new JSONArray();
                if (race.has("QualifyingResults")) {
                    thisResults = race.getJSONArray("QualifyingResults");
                }
                if (race.has("Results")) {
                    thisResults = race.getJSONArray("Results");
                }

                for (int i=0; i < thisResults.length(); i++) {
                    JSONObject res = thisResults.getJSONObject(i);

                    Results arg = new Results();

                    // position and Driver.code are required; if either is missing, getString
                    // throws and the whole load yields an empty list.
                    arg.setNum(res.getString("position"));
                    arg.setName(res.getJSONObject("Driver").getString("code"));

                    // Qualifying entries fill the columns from Q1/Q2/Q3, race entries from grid,
                    // Time.time and status. An entry that has only Q1 sets text1 and leaves text2
                    // and text3 unset, since qualifying entries carry no Time or status.
                    if (res.has("Q1")) arg.setText1(res.getString("Q1"));
                    else if (res.has("grid")) arg.setText1(res.getString("grid"));

                    if (res.has("Q2")) arg.setText2(res.getString("Q2"));
                    else if (res.has("Time")) {
                        JSONObject time = res.getJSONObject("Time");
                        if (time.has("time")) arg.setText2(time.getString("time"));
                    }

                    if (res.has("Q3")) arg.setText3(res.getString("Q3"));
                    else if (res.has("status")) arg.setText3(res.getString("status"));

                    myResults.add(arg);
                }


            } catch (IOException e) {
                Log.e("Results parsing error", e.toString());
                myResults = new ArrayList<>();
            } catch (Exception e) {
                Log.e("Results parsing error", e.toString());
                myResults = new ArrayList<>();
            }

            return myResults;
        }
    }

    /**
     * Stores the list for onSaveInstanceState and sets a new adapter on each call.
     * R.layout.results goes to ArrayAdapter, but ResultsAdapter.getView inflates its own rows.
     */
    public void show_result(ArrayList<Results> result) {
        Log.d(TAG, "show_result");
        mitems = result;
        ResultsAdapter adapter = new ResultsAdapter(this, R.layout.results, result);
        lv.setAdapter(adapter);
    }
}
