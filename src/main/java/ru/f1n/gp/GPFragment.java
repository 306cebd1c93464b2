/*
 * Shows the current Grand Prix: its flag, session times, distance, circuit picture, weather and a
 * list of related links. On a first start it shows a QuoteDialog and starts a loader whose
 * background Task reads the CurrentEvent row and its linked Event, plus the EventLinks rows, from
 * Parse into one ScheduleItem. onLoadFinished closes the dialog and passes an item with a
 * non-empty title to showGP, which fills the views and keeps the item in mresult. mresult is put
 * into the saved-state bundle, so a recreated fragment redraws it without a new query. Taps open a
 * full-screen circuit picture, the ResultsActivity for qualifying or the race, or an HTMLActivity
 * for a link.
 */
package ru.f1n.gp;

import android.app.Activity;
import android.app.Dialog;
import android.app.Fragment;
import android.app.LoaderManager;
import android.content.AsyncTaskLoader;
import android.content.Context;
import android.content.Intent;
import android.content.Loader;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.parse.ParseException;
import com.parse.ParseFile;
import com.parse.ParseObject;
import com.parse.ParseQuery;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import ru.f1n.HTMLActivity;
import ru.f1n.R;
import ru.f1n.ScheduleItem;
import ru.f1n.quotes.QuoteDialog;
import ru.f1n.results.ResultsActivity;

public class GPFragment extends Fragment implements LoaderManager.LoaderCallbacks<ScheduleItem> {

    /**
     * onCreateLoader tests against the literal 1 rather than this constant, so the two must change
     * together.
     */
    static final int LOADER_ID = 1;
    private final String TAG="GPFragment";
    /**
     * The item on screen, set by onLoadFinished or read back from the saved bundle. It is saved
     * again on state save and is read by the results tap handler.
     */
    private ScheduleItem mresult;
    private ImageView circuit;
    /**
     * The dialog shown while loading. It is dismissed in onLoadFinished, onPause and onDetach.
     */
    private QuoteDialog mProgressDialog;
    /**
     * Set by showGP from the shown item. The list click handler looks up entries here by position.
     */
    private ArrayList<GPLinks> links;
    private Dialog circuit_dialog;
    private View circuit_dialog_view;
    /**
     * Drawable id of the circuit picture, found by showGP. It stays 0 until a matching drawable is
     * found, and while it is 0 a tap on the circuit does nothing.
     */
    private int circuitId;
    private float scale;
    /**
     * Pixel sizes of 15 dp and 5 dp, computed in onCreateView and used as padding and margins for
     * the link rows.
     */
    private int dp15, dp5;

    private ImageView img, fri_img, sat_img, sun_img;
    private TextView title, practice1, practice2, practice3, qual, race, distance, fri_air, fri_asp, sat_air, sat_asp, sun_air, sun_asp;
    private RelativeLayout gpf_times;
    private LinearLayout gpf_eventslist;
    /**
     * Formats the session times for display in the device's default locale.
     */
    private static final SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss", Locale.getDefault());

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(TAG, "onCreate");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d(TAG, "onCreateView");
        View layoutView = inflater.inflate(R.layout.gp_layout, container, false);

        img = (ImageView) layoutView.findViewById(R.id.gpf_img);
        title = (TextView) layoutView.findViewById(R.id.gpf_title);
        practice1 = (TextView) layoutView.findViewById(R.id.gpf_practice1);
        practice2 = (TextView) layoutView.findViewById(R.id.gpf_practice2);
        practice3 = (TextView) layoutView.findViewById(R.id.gpf_practice3);
        qual = (TextView) layoutView.findViewById(R.id.gpf_qual);
        race = (TextView) layoutView.findViewById(R.id.gpf_race);
        distance = (TextView) layoutView.findViewById(R.id.gpf_distance);
        circuit = (ImageView) layoutView.findViewById(R.id.gpf_circuit);
        fri_img = (ImageView) layoutView.findViewById(R.id.gpf_weather_fri_img);
        fri_air = (TextView) layoutView.findViewById(R.id.gpf_weather_fri_temp_air);
        fri_asp = (TextView) layoutView.findViewById(R.id.gpf_weather_fri_temp_asp);
        sat_img = (ImageView) layoutView.findViewById(R.id.gpf_weather_sat_img);
        sat_air = (TextView) layoutView.findViewById(R.id.gpf_weather_sat_temp_air);
        sat_asp = (TextView) layoutView.findViewById(R.id.gpf_weather_sat_temp_asp);
        sun_img = (ImageView) layoutView.findViewById(R.id.gpf_weather_sun_img);
        sun_air = (TextView) layoutView.findViewById(R.id.gpf_weather_sun_temp_air);
        sun_asp = (TextView) layoutView.findViewById(R.id.gpf_weather_sun_temp_asp);

        // диалоговое окно картинки
        circuit_dialog = new Dialog(getActivity(),android.R.style.Theme_Light_NoTitleBar_Fullscreen);
        // The dialog view is inflated once here and reused. Each tap sets the image and the
        // content view again.
        circuit_dialog_view = getActivity().getLayoutInflater().inflate(R.layout.start, null);
        circuit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A tap before showGP has found a circuit drawable does nothing.
                if (circuitId != 0) {
                    ImageView cir_img = (ImageView) circuit_dialog_view.findViewById(R.id.anImageView1);
                    cir_img.setImageResource(circuitId);
                    circuit_dialog.setContentView(circuit_dialog_view);
                    // A tap anywhere on the full-screen picture closes it.
                    circuit_dialog_view.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (circuit_dialog.isShowing())
                                circuit_dialog.dismiss();
                        }
                    });
                    circuit_dialog.show();
                }
            }
        });

        gpf_times = (RelativeLayout) layoutView.findViewById(R.id.gpf_times);
        gpf_eventslist = (LinearLayout) layoutView.findViewById(R.id.gpf_eventslist);

        scale = getActivity().getApplicationContext().getResources().getDisplayMetrics().density;
        // Adding 0.5 before the int cast rounds to the nearest pixel. At density 1.5, 15 dp is
        // 22.5 + 0.5 = 23 px and 5 dp is 7.5 + 0.5 = 8 px.
        dp15 = (int) ((15 * scale) + 0.5f);
        dp5 = (int) ((5 * scale) + 0.5f);

        return layoutView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Log.d(TAG, "onActivityCreated - " + this + "savedInstanceState - " + savedInstanceState);

        // если была повторная инициализация - берем из бандла mresult, что бы не перегружать
        if (savedInstanceState != null) {
            mresult = savedInstanceState.getParcelable("result");
            if (mresult != null) {
                // An empty title is the Task's failure marker, so a restored item like that is
                // loaded again instead of being shown.
                if (!mresult.getTitle().isEmpty()) {
                    showGP(mresult);
                } else {
                    Log.d(TAG, "empty title");
                    loader_work();
                }
            } else {
                loader_work();
            }
        } else {
            loader_work();
        }
    }

    /**
     * Shows a new QuoteDialog unless one is already showing, then starts the loader. The bundle
     * passed in is empty, and Task never reads it.
     */
    public void loader_work() {
        Log.d(TAG, "loader_work");
        if (mProgressDialog == null) {
            mProgressDialog = new QuoteDialog(getActivity());
            mProgressDialog.show();
        } else {
            if (!mProgressDialog.isShowing()) {
                mProgressDialog = new QuoteDialog(getActivity());
                mProgressDialog.show();
            }
        }
        Bundle bndl = new Bundle();
        // initLoader reuses a loader already registered under this id instead of asking
        // onCreateLoader for a new one.
        getLoaderManager().initLoader(LOADER_ID, bndl, this);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Stores null when nothing has been shown yet. onActivityCreated then falls back to
        // loading.
        outState.putParcelable("result", mresult);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        Log.d(TAG, "onAttach");
    }

    @Override
    public void onDetach() {
        super.onDetach();
        Log.d(TAG, "onDetach");
        // The circuit picture goes with the screen, so its window does not outlive the activity.
        if (circuit_dialog != null && circuit_dialog.isShowing())
            circuit_dialog.dismiss();
        // Any exception thrown by dismiss is ignored, so the detach goes on.
        if (mProgressDialog != null)
            if (mProgressDialog.isShowing())
                try {
                    mProgressDialog.dismiss();
                } catch (Exception e) {
                }
    }

    @Override
    public void onPause() {
        super.onPause();
        Log.d(TAG, "OnPause");
        // Dismissing on pause means the dialog does not come back on resume. Only a new
        // loader_work call makes a new one.
        if (mProgressDialog != null)
            if (mProgressDialog.isShowing())
                try {
                    mProgressDialog.dismiss();
                } catch (Exception e) {
                }
    }

    @Override
    public void onLoaderReset(Loader<ScheduleItem> arg0) {
        Log.d(TAG, "onLoaderReset");
    }

    @Override
    public Loader<ScheduleItem> onCreateLoader(int id, Bundle args) {
        Log.d(TAG, "onCreateLoader");
        Loader<ScheduleItem> loader = null;
        // Any other id leaves loader null.
        if (id == 1) {
            loader = new Task(getActivity(), args);
        }
        // forceLoad starts the background query as soon as the loader is made, without waiting for
        // the loader manager.
        loader.forceLoad();
        return loader;
    }

    @Override
    public void onLoadFinished(Loader<ScheduleItem> arg0, ScheduleItem result) {
        Log.d(TAG, "onLoadFinished");
        if (mProgressDialog != null)
            if (mProgressDialog.isShowing())
                try {
                    mProgressDialog.dismiss();
                } catch (Exception e) {
                }
        // A null result (getFirst found no row) or an empty title (a read threw) leaves the screen
        // and mresult unchanged.
        if (result != null)
            if (!result.getTitle().isEmpty()) {
                mresult = result;
                showGP(result);
            }
    }

    /**
     * Fills the views from the item and turns drawable names stored in the item into resource ids.
     * Then it appends to gpf_eventslist one clickable row and one divider per link. Nothing here
     * removes rows added earlier.
     */
    private void showGP(ScheduleItem result) {
        Log.d(TAG, "showGP");
        img.setImageBitmap(result.getFlag());

        title.setText(result.getTitle());
        practice1.setText("Заезды 1: " + sdf.format(result.getPractice1()));

        practice2.setText("Заезды 2: " + sdf.format(result.getPractice2()));
        practice3.setText("Заезды 3: " + sdf.format(result.getPractice3()));

        qual.setText("Квалификация: " + sdf.format(result.getQualifying()));
        race.setText("Гонка: " + sdf.format(result.getRace()));
        // A tap on the qualifying or race line opens that session's results for this round (mresult
        // holds the shown item); the tag holds the name of the results file.
        qual.setTag("qualifying");
        race.setTag("results");
        // One handler serves both lines, and the tag of the tapped view picks the results file.
        // For round 3, a tap on the race line makes a path ending in 3/results.json and sends
        // event "2".
        View.OnClickListener openResults = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), ResultsActivity.class);
                intent.putExtra("url", "http://ergast.com/api/f1/current/" + mresult.getRound() + "/" + v.getTag() + ".json");
                // ResultsActivity picks the flag by the 0-based index of the round.
                intent.putExtra("event", String.valueOf(mresult.getRound() - 1));
                // The title sent along is read from mresult at tap time, not captured when the
                // handler was made.
                intent.putExtra("name", mresult.getTitle());
                startActivity(intent);
            }
        };
        qual.setOnClickListener(openResults);
        race.setOnClickListener(openResults);
        distance.setText("Длина: " + result.getDistance() + ", кругов: " + result.getLaps());
        getActivity().setTitle(result.getTitle());

        String resCircuit = result.getresCircuit();
        // getIdentifier returns 0 when the package has no drawable of that name, and that also
        // keeps the circuit tap disabled.
        circuitId = getActivity().getResources().getIdentifier(resCircuit, "drawable", getActivity().getPackageName());

        if (circuitId != 0) {
            circuit.setImageResource(circuitId);
        }
        // The weather pictures and temperatures are optional. A null name or text, or a name with
        // no drawable, leaves that view as the layout made it.
        if (result.getresFri() != null) {
            int friId = getActivity().getResources().getIdentifier(result.getresFri(), "drawable", getActivity().getPackageName());
            if (friId != 0) {
                fri_img.setImageResource(friId);
            }
        }
        if (result.getresSat() != null) {
            int satId = getActivity().getResources().getIdentifier(result.getresSat(), "drawable", getActivity().getPackageName());
            if (satId != 0) {
                sat_img.setImageResource(satId);
            }
        }
        if (result.getresSun() != null) {
            int sunId = getActivity().getResources().getIdentifier(result.getresSun(), "drawable", getActivity().getPackageName());
            if (sunId != 0) {
                sun_img.setImageResource(sunId);
            }
        }

        if (result.getfri_air() != null)
            fri_air.setText(result.getfri_air());
        if (result.getfri_asp() != null)
            fri_asp.setText(result.getfri_asp());
        if (result.getsat_air() != null)
            sat_air.setText(result.getsat_air());
        if (result.getsat_asp() != null)
            sat_asp.setText(result.getsat_asp());
        if (result.getsun_air() != null)
            sun_air.setText(result.getsun_air());
        if (result.getsun_asp() != null)
            sun_asp.setText(result.getsun_asp());



        // Replaces the list that OnClickListener indexes into.
        links = result.getLinks();
        // The times block is made visible only once an item is shown.
        gpf_times.setVisibility(View.VISIBLE);
        for (final GPLinks item : links) {
            TextView tv = new TextView(getActivity());
            tv.setText(item.getTitle());
            tv.setTag(item.getLink());
            tv.setBackgroundDrawable(getActivity().getResources().getDrawable(R.drawable.default_background_selector));
            ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            tv.setLayoutParams(params);
            // With dp15 = 30 and dp5 = 10 at density 2, each row gets 30 px padding on its sides
            // and 10 px above and below.
            tv.setPadding(dp15, dp5, dp15, dp5);
            tv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String selectedRssItem = (String) v.getTag();
                    Log.d("tag", selectedRssItem);
                    Intent intent = new Intent(getActivity(), HTMLActivity.class);
                    intent.putExtra(HTMLActivity.url_string, selectedRssItem);
                    startActivity(intent);
                }
            });
            gpf_eventslist.addView(tv);

            LinearLayout grayline = new LinearLayout(getActivity());
            // The divider is 1 raw pixel tall, not 1 dp, with 15 dp margins at both sides.
            LinearLayout.LayoutParams params2 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 1);
            params2.setMargins(dp15, 0, dp15, 0);
            grayline.setLayoutParams(params2);
            grayline.setBackgroundColor(getActivity().getResources().getColor(R.color.devider_gray));
            gpf_eventslist.addView(grayline);
        }
    }

    /**
     * Runs the Parse queries off the main thread. It returns null when getFirst returns no row, an
     * item with an empty title when any step throws, and a filled item otherwise.
     */
    private static final class Task extends AsyncTaskLoader<ScheduleItem> {

        /**
         * Parses the server's time strings, which have a literal T between date and time and,
         * after a space, a numeric zone such as +0300. A string in another shape throws
         * ParseException from java.text, and the Exception branch handles it.
         */
        private SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss Z", Locale.getDefault());

        /**
         * args is accepted to match onCreateLoader and is not read.
         */
        public Task(Context context, Bundle args) {
            super(context);
        }

        @Override
        public ScheduleItem loadInBackground() {
            ScheduleItem scheduleItem = new ScheduleItem();
            // This empty title is the "nothing loaded" marker returned when the query or the
            // reading of the event throws.
            scheduleItem.setTitle("");
            ParseQuery<ParseObject> query = ParseQuery.getQuery("CurrentEvent");
            // include makes the linked Event object arrive with the query, so
            // getParseObject("Event") already has its fields.
            query.include("Event");
            try {
                // getFirst blocks until the server answers. That is acceptable only because this
                // runs on the loader's background thread.
                ParseObject pgp = query.getFirst();
                if (pgp == null) {
                    scheduleItem = null;
                } else {
                    ParseObject event = pgp.getParseObject("Event");
                    // This replaces the placeholder. An exception from here on empties the title
                    // again, so a half-read event is not shown.
                    scheduleItem = new ScheduleItem();
                    scheduleItem.setTitle(event.getString("Name"));
                    scheduleItem.setDays(event.getString("Days"));
                    scheduleItem.setLaps(event.getString("Laps"));
                    scheduleItem.setRound(event.getInt("Round"));
                    scheduleItem.setDistance(event.getString("Distance"));
                    scheduleItem.setPractice1(sdf.parse(event.getString("Practice1")));
                    scheduleItem.setPractice2(sdf.parse(event.getString("Practice2")));
                    scheduleItem.setPractice3(sdf.parse(event.getString("Practice3")));
                    scheduleItem.setQualifying(sdf.parse(event.getString("Qualifying")));
                    scheduleItem.setRace(sdf.parse(event.getString("Race")));
                    scheduleItem.setresCircuit(event.getString("resCircuit"));
                    scheduleItem.setresFri(event.getString("resFri"));
                    scheduleItem.setresSat(event.getString("resSat"));
                    scheduleItem.setresSun(event.getString("resSun"));

                    scheduleItem.setfri_air(event.getString("fri_air"));
                    scheduleItem.setfri_asp(event.getString("fri_asp"));
                    scheduleItem.setsat_air(event.getString("sat_air"));
                    scheduleItem.setsat_asp(event.getString("sat_asp"));
                    scheduleItem.setsun_air(event.getString("sun_air"));
                    scheduleItem.setsun_asp(event.getString("sun_asp"));

                    // The flag file is downloaded synchronously by getData. decodeByteArray
                    // returns null for bytes it cannot decode, and then the flag stays unset.
                    ParseFile fileObject = (ParseFile) event.get("Flag");
                    scheduleItem.setParseFlag(fileObject);
                    byte[] data = fileObject.getData();
                    Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);

                    if (bitmap != null) {
                        scheduleItem.setFlag(bitmap);
                    }

                    // Reads all EventLinks rows, newest first, without filtering them by event.
                    ParseQuery<ParseObject> queryLinks = ParseQuery.getQuery("EventLinks");
                    queryLinks.orderByDescending("createdAt");
                    List<ParseObject> links = queryLinks.find();
                    for (ParseObject item : links) {
                        GPLinks link = new GPLinks();
                        link.createGPLinks(item.getString("Title"), item.getString("Link"));
                        scheduleItem.addLinks(link);
                    }
                }
            } catch (ParseException e) {
                // Both catch branches blank the title on whichever item exists at that point, so
                // onLoadFinished ignores a half-read event.
                Log.d("parse", "ParseException: " + e.getMessage());
                scheduleItem.setTitle("");
            } catch (Exception e) {
                Log.d("parse", "Exception: " + e.getMessage());
                scheduleItem.setTitle("");
            }
            return scheduleItem;
        }
    }

    /**
     * Opens the link at the tapped position in an HTMLActivity. Any list it serves must hold its
     * rows in the same order as links.
     */
    private class OnClickListener implements AdapterView.OnItemClickListener {
        @Override
        public void onItemClick(AdapterView<?> parent, View v, int position,
                                long id) {
            String selectedRssItem = links.get(position).getLink();
            Intent intent = new Intent(getActivity(), HTMLActivity.class);
            intent.putExtra(HTMLActivity.url_string, selectedRssItem);
            startActivity(intent);
        }
    }
}
