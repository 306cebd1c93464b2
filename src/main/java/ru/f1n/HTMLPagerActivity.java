/*
 * Shows articles from the shared feed singleton in a swipeable pager, starting at the position
 * passed in the intent. onCreate counts opens, sends one analytics event for the passed link, and
 * opens the database that the page-change listener writes to; each later page selection records
 * that page's link and updates the share intent. The menu shares or opens the current article, or
 * steps a stored "zoom" preference up or down. Back and home go through the same rating prompt
 * rules as the single-article screen.
 */
package ru.f1n;

import android.app.AlertDialog;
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
import android.support.v4.view.ViewPager;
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

import java.util.List;

import ru.f1n.db.DBAdapter;

public class HTMLPagerActivity extends AppCompatActivity {
    /**
     * Intent extra key for the link of the first article shown; it drives the analytics label.
     */
    public static String url_string = "url_string";
    /**
     * Intent extra key for the pager position to show first.
     */
    public static String item_id = "item_id";
    private Toolbar actionbar;
    /**
     * Read as a long extra with a default of 0, and cast to int wherever it is used as a position.
     */
    private long start_id;
    private ViewPager viewpager;
    private ShareActionProvider mShareActionProvider;
    private DBAdapter dbadapter;
    private SQLiteDatabase db;
    private Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
    private final String TAG = "HTMLActivity";
    private SharedPreferences prefs;
    private int lunchCount;
    private boolean lounchRemined;
    private static final String LUNCH_COUNT = "lunch_count";
    private static final String LUNCH_REMINED = "lounch_remined";
    private HTMLTaskFragment mTaskFragment;
    private String rssurl;
    /**
     * Scratch copy of the "zoom" preference, read again on every zoom action.
     */
    private int currentZoom;
    private RSSFeed feed = null;
    /**
     * The feed list fetched in onCreate; pager positions are used as indexes into the feed list.
     */
    public List<RSSItem> currentitems;

    protected void onPause() {
        super.onPause();
    }

    protected void onDestroy() {
        super.onDestroy();
        // Closes the connection opened in onCreate. The page-change listener writes through it
        // for as long as the screen lives.
        if (db != null) db.close();
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(TAG, "onCreate");

        setContentView(R.layout.html_pager);

        //ActionBar
        actionbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(actionbar);
        if (actionbar != null) {
            actionbar.setNavigationIcon(R.drawable.ic_arrow_left_white_24dp);
            actionbar.setTitle(R.string.app_name);
            actionbar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finish();
                }
            });
        }

        /* Проверка количества запусков и предложение оценить приложение */
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // Raised and committed on every creation, rotations included. Example: a stored 40 becomes
        // 41, which is enough for the prompt on exit.
        lunchCount = prefs.getInt(LUNCH_COUNT, 0) + 1;
        lounchRemined = prefs.getBoolean(LUNCH_REMINED, true);
        prefs.edit().putInt(LUNCH_COUNT, lunchCount).commit();

        //получение списка новостей
        feed = RSSFeed.getInstance();
        currentitems = feed.getFeed();

        //Интент таск
        Intent intent = getIntent();
        rssurl = intent.getStringExtra(url_string);
        start_id = intent.getLongExtra(item_id, 0);

        Tracker tracker;
        tracker = GoogleAnalytics.getInstance(this).newTracker("UA-00000000-0");
        // Uses the link from the intent, so only the first article shown is reported; swiping
        // sends no events. The first matching substring wins, and otherwise the full link is the
        // label.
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
        } else if(rssurl.indexOf("wildsoft")>-1){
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

        //БД для записи открытых ссылок
        dbadapter = new DBAdapter(this);
        // Kept open until onDestroy, because the listener below inserts a row on every page
        // change.
        dbadapter = dbadapter.Open();
        db = dbadapter.GetDataBaseOpen();

        viewpager = (ViewPager) findViewById(R.id.pager);
        HTMLPagerAdapter padapter = new HTMLPagerAdapter(getFragmentManager());
        viewpager.setAdapter(padapter);
        // Set before the listener is added, so the opening page does not go through onPageSelected
        // and is not written to the table here.
        viewpager.setCurrentItem((int) start_id);
        viewpager.setOffscreenPageLimit(0);
        viewpager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                //Добавление новости в БД
                String link = feed.getFeed().get(position).getLink();

                final ContentValues values = new ContentValues();
                values.put("url", link);
                db.insert("urls", null, values);

                //обновление интента для шаре
                shareIntent.putExtra(Intent.EXTRA_TEXT, link);
                if (mShareActionProvider != null) mShareActionProvider.setShareIntent(shareIntent);
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
    }

    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        // Используем меню
        inflater.inflate(R.menu.html_menu, menu);
        // Ищем MenuItem, который обеспечивает работу кнопки
        MenuItem shareItem = menu.findItem(R.id.html_menu_item_share);
        // Получаем провайдер ShareActionProvider
        mShareActionProvider = (ShareActionProvider) MenuItemCompat.getActionProvider(shareItem);
        // Связываем Intent кнопки
        if ((feed.getFeed().size() > 0) && (feed.getFeed().size() > (int) start_id)) {
            shareIntent.setType("text/plain");
            String link = feed.getFeed().get((int) start_id).getLink();
            shareIntent.putExtra(Intent.EXTRA_TEXT, link);
            mShareActionProvider.setShareIntent(shareIntent);
        }

        return true;
    }

    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                rateorfinish();
                return true;
            case R.id.html_menu_item_openinbrowser:
                try {
                    Intent i = new Intent(Intent.ACTION_VIEW);
                    // Takes the link from the page now shown, not from the intent extra. An
                    // out-of-range index throws into the catch and shows the toast.
                    String link = feed.getFeed().get(viewpager.getCurrentItem()).getLink();
                    i.setData(Uri.parse(link));
                    startActivity(i);
                } catch (Exception e) {
                    Toast toast = Toast.makeText(this, "Не могу отрыть ссылку!", Toast.LENGTH_LONG);
                    toast.setGravity(Gravity.CENTER, 0, 0);
                    toast.show();
                }
                return true;
            case R.id.html_menu_item_zoomIn:
                // Each step moves the stored value by 50 from a default of 200. With no stored
                // value, one zoom-in stores 250, and a zoom-out then stores 200 again. The value
                // is only stored here.
                currentZoom = prefs.getInt("zoom", 200);
                prefs.edit().putInt("zoom", currentZoom + 50).commit();
                Log.d(TAG, "zoomIn");
                return true;
            case R.id.html_menu_item_zoomOut:
                currentZoom = prefs.getInt("zoom", 200);
                prefs.edit().putInt("zoom", currentZoom - 50).commit();
                Log.d(TAG, "zoomOut");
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
     * switch the prompt off for good, and Yes also opens this package's store page, ignoring a
     * missing store app. Later resets the counter to 0, so the prompt returns on leaving the 41st
     * open after that. Each button finishes the activity.
     */
    public void rateorfinish(){
        //достать количесво запусков, и если оно больше 40, спросить о рейтинге в маркете.

        Log.d("HTML",String.valueOf(lunchCount)+":"+String.valueOf(lounchRemined));

        if (lunchCount>40 & lounchRemined) {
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
                            // started from here.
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
        } else {finish();}
    }

}
