/*
 * Shows one linked article in a fragment and records each opening. onCreate raises a persisted
 * open counter, stores the passed link in the "urls" table, sends an analytics event labelled by
 * which known source the link contains, and adds HTMLTaskFragment with the link as its "url"
 * argument. The options menu shares that link or opens it in a browser. Leaving through back or
 * the home item goes through rateorfinish, which after more than 40 opens may ask once for a store
 * rating before finishing.
 */
package ru.f1n;

import android.app.AlertDialog;
import android.app.FragmentManager;
import android.content.ActivityNotFoundException;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.ShareActionProvider;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import ru.f1n.db.DBAdapter;

public class HTMLActivity extends AppCompatActivity {
    /**
     * Intent extra key: callers put the article link under this name, and onCreate reads it back
     * into rssurl.
     */
    public static String url_string = "url_string";
    private Toolbar actionbar;
    private ShareActionProvider mShareActionProvider;
    private DBAdapter dbadapter;
    private SQLiteDatabase db;
    /**
     * Created with the activity; onCreateOptionsMenu sets its type and link before handing it to
     * the share provider.
     */
    private Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
    private final String TAG = "HTMLActivity";
    private SharedPreferences prefs;
    /**
     * Number of opens counted across runs, already including the current one once onCreate has
     * run.
     */
    private int lunchCount;
    /**
     * Stays true until the user answers the rating prompt with yes or no; a missing preference
     * reads as true.
     */
    private boolean lounchRemined;
    private static final String LUNCH_COUNT = "lunch_count";
    private static final String LUNCH_REMINED = "lounch_remined";
    private HTMLTaskFragment mTaskFragment;
    private String rssurl;

    /**
     * Closes the connection opened in onCreate; the only write happens there, so this screen has
     * no use for it after stopping.
     */
    protected void onStop() {
        super.onStop();
        if (db != null)
            db.close();
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(TAG, "onCreate");

        setContentView(R.layout.html_frame);

        //ActionBar
        actionbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(actionbar);
        if (actionbar != null) {
            actionbar.setNavigationIcon(R.drawable.ic_arrow_left_white_24dp);
            actionbar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finish();
                }
            });
        }

        /* Проверка количества запусков и предложение оценить приложение */
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // Raised and committed on every creation, including recreations such as a rotation.
        // Example: a stored 40 becomes 41, which is enough for the rating prompt on exit.
        lunchCount = prefs.getInt(LUNCH_COUNT, 0) + 1;
        lounchRemined = prefs.getBoolean(LUNCH_REMINED, true);
        prefs.edit().putInt(LUNCH_COUNT, lunchCount).commit();

        Intent intent = getIntent();
        // Callers must supply this extra, because the indexOf checks below call into it directly.
        rssurl = intent.getStringExtra(url_string);

        //Запись открытой ссылки в БД
        dbadapter = new DBAdapter(this);
        // Open() returns the adapter to use, and its open database is then taken for the insert
        // below.
        dbadapter = dbadapter.Open();
        db = dbadapter.GetDataBaseOpen();

        final ContentValues values = new ContentValues();
        values.put("url", rssurl);
        // One row per creation, so reopening or recreating the screen for the same link adds
        // another row.
        db.insert("urls", null, values);

        Tracker tracker;
        tracker = GoogleAnalytics.getInstance(this).newTracker("UA-00000000-0");
        // Only the first matching substring picks the label, checked in this order; a link that
        // matches none is sent with the full link as its label.
        if (rssurl.indexOf("f1news")>-1){
            tracker.send(new HitBuilders.EventBuilder()
                    .setCategory("Действие")
                    .setAction("Открытие новости")
                    .setLabel("f1news")
                    .build());
            Log.d("F1NRssReader","Open news from F1News");
        } else if (rssurl.indexOf("f1life")>-1){
            tracker.send(new HitBuilders.EventBuilder()
                    .setCategory("Действие")
                    .setAction("Открытие новости")
                    .setLabel("f1life")
                    .build());
            Log.d("F1NRssReader","Open news from F1Life");
        } else if (rssurl.indexOf("wildsoft") > -1) {
            tracker.send(new HitBuilders.EventBuilder()
                    .setCategory("Действие")
                    .setAction("Открытие новости")
                    .setLabel("wildsoft")
                    .build());
            Log.d("F1NRssReader","Open news from F1Life");
        } else {
            tracker.send(new HitBuilders.EventBuilder()
                    .setCategory("Действие")
                    .setAction("Открытие новости")
                    .setLabel(rssurl)
                    .build());
            Log.d("F1NRssReader", "Open unknown news");
        }

        //Фрагмент
        if (savedInstanceState == null) {
            FragmentManager fragmentManager = getFragmentManager();
            mTaskFragment = (HTMLTaskFragment) fragmentManager.findFragmentByTag("htmltask");
            if (mTaskFragment == null) {
                mTaskFragment = new HTMLTaskFragment();

                Bundle bundle = new Bundle();
                bundle.putString("url", rssurl);
                mTaskFragment.setArguments(bundle);
            }

            fragmentManager.beginTransaction().replace(R.id.html_frame, mTaskFragment, "htmltask").commit();
        }

    }

    /**
     * Inflates html_menu and binds its share item's provider to a plain-text intent carrying the
     * link from the intent.
     */
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        // Используем меню
        inflater.inflate(R.menu.html_menu, menu);
        // Ищем MenuItem, который обеспечивает работу кнопки
        MenuItem shareItem = menu.findItem(R.id.html_menu_item_share);
        // Получаем провайдер ShareActionProvider
        mShareActionProvider = (ShareActionProvider) MenuItemCompat.getActionProvider(shareItem);
        // Связываем Intent кнопки
        shareIntent.setType("text/plain");
        shareIntent.putExtra(Intent.EXTRA_TEXT, rssurl);
        mShareActionProvider.setShareIntent(shareIntent);

        return true;
    }

    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                rateorfinish();
                return true;
            // Opens the link in an external viewer; any failure, such as no app handling the URI,
            // shows a toast instead.
            case R.id.html_menu_item_openinbrowser:
                try {
                    Intent i = new Intent(Intent.ACTION_VIEW);
                    i.setData(Uri.parse(rssurl));
                    startActivity(i);
                } catch (Exception e) {
                    Toast toast = Toast.makeText(this, "Не могу отрыть ссылку!", Toast.LENGTH_LONG);
                    toast.setGravity(Gravity.CENTER, 0, 0);
                    toast.show();
                }
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Back runs the rating check instead of finishing at once.
     */
    public void onBackPressed() {
        rateorfinish();
    }

    /**
     * Finishes at once unless the count is above 40 and the prompt is still pending. Yes and No
     * both turn the prompt off for good, and Yes also opens this package's store page, ignoring a
     * missing store app. Later resets the counter to 0, so the next open counts as 1 and the
     * prompt returns on leaving the 41st open after that. Each button finishes the activity.
     */
    public void rateorfinish() {
        //достать количесво запусков, и если оно больше 40, спросить о рейтинге в маркете.

        Log.d("HTML", String.valueOf(lunchCount) + ":" + String.valueOf(lounchRemined));

        if (lunchCount > 40 & lounchRemined) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this)
                    .setTitle(R.string.rate_title)
                    .setMessage(R.string.rate_text)
                    .setPositiveButton(R.string.rate_yes, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            SharedPreferences.Editor e = prefs.edit();
                            e.putBoolean(LUNCH_REMINED, false);
                            e.commit();
                            finish();
                            // finish only schedules the close, so the store intent can still be
                            // started from this activity.
                            Uri uri = Uri.parse("market://details?id=" + getPackageName());
                            Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
                            try {
                                startActivity(goToMarket);
                            } catch (ActivityNotFoundException e1) {
                            }

                        }
                    })
                    .setNegativeButton(R.string.rate_no, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            SharedPreferences.Editor e = prefs.edit();
                            e.putBoolean(LUNCH_REMINED, false);
                            e.commit();
                            finish();
                        }
                    })
                    .setNeutralButton(R.string.rate_later, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {

                            // reset counter
                            SharedPreferences.Editor e = prefs.edit();
                            e.putInt(LUNCH_COUNT, 0);
                            e.commit();
                            finish();
                        }
                    });
            AlertDialog alert = builder.create();
            alert.show();
        } else {
            finish();
        }
    }

}
