/*
 * Hosts a navigation drawer and one content frame whose fragment is swapped by onDrawerItemClick,
 * keyed by a numeric drawer identifier. That method also stores the identifier and title, which
 * onSaveInstanceState saves and onCreate restores. On a fresh launch onCreate compares the stored
 * version with the package version and, when they differ, waits for the dialog's OK before calling
 * createAdapter. createAdapter shows the remembered or default screen, sets the push-channel
 * subscription and starts a loader that reads the current event from Parse into a GPStartButton.
 * The static ACTIVE_INSTANCE points at the activity from onCreate until onDestroy.
 */
package ru.f1n;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.LoaderManager;
import android.content.AsyncTaskLoader;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.Loader;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.mikepenz.materialdrawer.Drawer;
import com.mikepenz.materialdrawer.model.PrimaryDrawerItem;
import com.mikepenz.materialdrawer.model.SectionDrawerItem;
import com.mikepenz.materialdrawer.model.interfaces.IDrawerItem;
import com.mikepenz.materialdrawer.model.interfaces.Nameable;
import com.parse.ParseException;
import com.parse.ParseFile;
import com.parse.ParseInstallation;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.PushService;

import io.fabric.sdk.android.Fabric;

import java.util.ArrayList;

import ru.f1n.competition.CompetitionFragment;
import ru.f1n.gp.GPFragment;
import ru.f1n.gp.GPStartButton;
import ru.f1n.navdrawer.NavDrawerItem;
import ru.f1n.quotes.QuoteFragment;
import ru.f1n.trans.TranslationFragment;
import ru.f1n.twitter.TwitterFragment;
import ru.f1n.wildsoft.Wildsoft;

/**
 * NewsFragment reaches the activity through its listener to call taskEnd, and LoaderManager hands
 * the GPStartButton built by Task back through the loader callbacks.
 */
public class StartActivity extends AppCompatActivity implements NewsFragment.onTaskEndEventListener, LoaderManager.LoaderCallbacks<GPStartButton>
{
    /* Google Analytics */
    GoogleAnalytics analytics;
    /**
     * Set in onCreate before createAdapter can run, because onDrawerItemClick sends an event
     * through it on every call, including the first screen shown at start.
     */
    Tracker tracker;
    /* Фрагмент */
    Fragment fragment;

    /**
     * Assigned in onCreate and cleared in onDestroy; createAdapter routes its calls through it
     * whenever it is non-null.
     */
    private static StartActivity ACTIVE_INSTANCE;

    /**
     * onCreateLoader builds a Task only for this id.
     */
    static final int LOADER_ID = 1;

    /* Параметры прерывания/возобновления активити */
    private static final String STATE_SELECTED_POSITION = "selected_navigation_drawer_position";
    /**
     * These keys are written in onSaveInstanceState and read back in the restore branch of
     * onCreate.
     */
    private static final String STATE_SELECTED_TITLE = "selected_navigation_drawer_title";
    /**
     * Holds a drawer identifier such as 11 or 32, not a list position, even though it is saved
     * under the position key; 0 means unset, and no drawer item uses 0.
     */
    private int drawer_currentitem;
    private String drawer_currenttitle;
    /**
     * True only from the restore in onCreate until the end of the next onDrawerItemClick, which
     * makes several switch cases leave the fragment restored by the framework in place instead of
     * replacing it.
     */
    private boolean fromSavedInstanceState;

    private RSSFeed feed = null;

    private SharedPreferences prefs;
    /**
     * Last version confirmed through the update dialog, or an empty string when none was ever
     * stored.
     */
    private String currentVersion;
    /**
     * Package versionName; it stays null if the lookup fails, and then the equals check in
     * onCreate is false, so the dialog is shown.
     */
    private String version;

    private final String TAG = "StartActivity";

    private Dialog start_dialog;
    /**
     * Read from the "subscribe" preference, defaulting to true, and passed to registerSubscribe
     * from createAdapter.
     */
    private boolean subs;

    private NavDrawerItem[] menu;

    /**
     * Built once in onCreate; the Drawer receives a copy of this list.
     */
    private ArrayList<IDrawerItem> default_menu;

    private Toolbar toolbar;

    private Drawer.Result drawerResult = null;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        Log.d(TAG, "onCreate");
        setContentView(R.layout.activity_main);

        // Crash reporting starts before any other setup, so failures later in onCreate are also
        // reported.
        Fabric.with(this, new Crashlytics());    //Crashlytics

        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        currentVersion = prefs.getString("version", "");
        subs = prefs.getBoolean("subscribe", true);

        try {
            PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            version = pInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        /* Google Analytics */
        analytics = GoogleAnalytics.getInstance(this);
        // Hits are batched locally and dispatched every 1800 seconds, that is every 30 minutes,
        // rather than at once.
        analytics.setLocalDispatchPeriod(1800);

        tracker = analytics.newTracker("UA-XXXXXXXX-X"); // Replace with actual tracker/property Id

        /***
         * Set Exception reporting.
         */
        tracker.enableExceptionReporting(true);

        /***
         * Enable Advertising Features.
         */
        tracker.enableAdvertisingIdCollection(true);

        /***
         * Enable AutoActivity Tracking.
         */
        tracker.enableAutoActivityTracking(true);

        // Set before createAdapter can be reached, so createAdapter's ACTIVE_INSTANCE branch calls
        // back into this same activity.
        ACTIVE_INSTANCE = this;

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // Home-as-up on the toolbar gives the drawer toggle built below its button.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        default_menu  = new ArrayList<>();

        // The identifiers given to these items are the values the switch in onDrawerItemClick
        // matches; 11 is also the default screen chosen in onCreate and createAdapter.
        default_menu.add(new PrimaryDrawerItem()
                .withName(R.string.drawer_item_news)
                .withIcon(getResources().getDrawable(R.drawable.ic_news))
                .withIdentifier(11));

        default_menu.add(new PrimaryDrawerItem()
                .withName(R.string.drawer_item_schedule)
                .withIcon(getResources().getDrawable(R.drawable.ic_calendar))
                .withIdentifier(12));

        default_menu.add(new PrimaryDrawerItem()
                .withName(R.string.drawer_item_teams)
                .withIcon(getResources().getDrawable(R.drawable.ic_teams))
                .withIdentifier(13));

        default_menu.add(new PrimaryDrawerItem()
                .withName(R.string.drawer_item_lc)
                .withIcon(getResources().getDrawable(R.drawable.ic_pc))
                .withIdentifier(14));

        default_menu.add(new PrimaryDrawerItem()
                .withName(R.string.drawer_item_cc)
                .withIcon(getResources().getDrawable(R.drawable.ic_cc))
                .withIdentifier(15));

        default_menu.add(new PrimaryDrawerItem()
                .withName(R.string.drawer_item_wildsoft)
                .withIcon(getResources().getDrawable(R.drawable.ic_wild))
                .withIdentifier(18));

        default_menu.add(new PrimaryDrawerItem()
                .withName(R.string.drawer_item_competition)
                .withIcon(getResources().getDrawable(R.drawable.ic_competition))
                .withIdentifier(19));

        // Section items carry only a heading, with no icon or identifier, and group the items that
        // follow them.
        default_menu.add(new SectionDrawerItem()
                .withName(R.string.drawer_item_translations));

        default_menu.add(new PrimaryDrawerItem()
                .withName(R.string.drawer_item_f1news)
                .withIcon(getResources().getDrawable(R.drawable.ic_translation))
                .withIdentifier(21));

        default_menu.add(new PrimaryDrawerItem()
                .withName(R.string.drawer_item_lt)
                .withIcon(getResources().getDrawable(R.drawable.ic_livetiming))
                .withIdentifier(22));

        default_menu.add(new SectionDrawerItem()
                .withName(R.string.drawer_item_support));

        default_menu.add(new PrimaryDrawerItem()
                .withName(R.string.drawer_item_about)
                .withIcon(getResources().getDrawable(R.drawable.ic_about))
                .withIdentifier(31));

        default_menu.add(new PrimaryDrawerItem()
                .withName(R.string.drawer_item_prefs)
                .withIcon(getResources().getDrawable(R.drawable.ic_settings))
                .withIdentifier(32));
        // Identifier 33 opens an external view intent instead of a fragment.
        default_menu.add(new PrimaryDrawerItem()
                .withName(R.string.drawer_item_forum)
                .withIcon(getResources().getDrawable(R.drawable.ic_forum))
                .withIdentifier(33));
        default_menu.add(new PrimaryDrawerItem()
                .withName(R.string.drawer_item_facts)
                .withIcon(getResources().getDrawable(R.drawable.ic_facts))
                .withIdentifier(34));

        // The toggle links the toolbar button to the drawer; the header layout sits above the
        // items.
        drawerResult = new Drawer()
                .withActivity(this)
                .withToolbar(toolbar)
                .withHeader(R.layout.drawer_header)
                .withActionBarDrawerToggle(true)
                .withDrawerItems(new ArrayList<IDrawerItem>(default_menu))
                .withOnDrawerListener(new Drawer.OnDrawerListener() {
                    @Override
                    public void onDrawerOpened(View drawerView)
                    {
                            // The soft keyboard is hidden when the drawer opens; getCurrentFocus
                            // returns null when no view has focus, so the hide call is skipped
                            // then.
                            InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                            View focused = getCurrentFocus();
                            if (focused != null)
                                inputMethodManager.hideSoftInputFromWindow(focused.getWindowToken(), 0);
                    }

                    @Override
                    public void onDrawerClosed(View drawerView)
                    {
                            //ничего не делаем
                    }

                    @Override
                    public void onDrawerSlide(View drawerView, float slideOffset)
                    {
                    }
                })
                .withOnDrawerItemClickListener(new Drawer.OnDrawerItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id, IDrawerItem drawerItem)
                    {
                        // Only items with a name are forwarded. The title comes from the item's
                        // string resource, and the switch uses the identifier, not the list
                        // position.
                        if (drawerItem instanceof Nameable) {
                            onDrawerItemClick(position, id, getString(((Nameable) drawerItem).getNameRes()), drawerItem.getIdentifier());
                        }
                    }
                })
                .build();

        // Cleared first so only the restore branch below can turn it on.
        fromSavedInstanceState = false;
        // After a rotation or restore, the saved identifier and title are reused, and
        // createAdapter runs at once without the version dialog or the start event.
        if (savedInstanceState != null)
        {
            Log.d(TAG, "Просто повернули");
            // Восстанавливаем текущюю позицию в меню - и заголовок
            drawer_currentitem = savedInstanceState.getInt(STATE_SELECTED_POSITION);
            drawer_currenttitle = savedInstanceState.getString(STATE_SELECTED_TITLE);
            fromSavedInstanceState = true;

            createAdapter();
        } else
        {
                // A fresh launch begins on the news screen with its title.
                drawer_currentitem = 11;
                drawer_currenttitle = "Новости";
                // Заполняем адаптер ListFragment новостями

                Log.d(TAG, "Не Просто повернули");

                /* Google Analytics */
                tracker.send(new HitBuilders.EventBuilder()
                        .setCategory("Действие")
                        .setAction("Старт приложения")
                        .setLabel("Старт приложения")
                        .build());

            if (savedInstanceState == null)
            {
                // Example: stored "1.0" and package "1.1" show the dialog, OK stores "1.1" and
                // calls createAdapter; on the next launch both are "1.1", so createAdapter runs
                // directly.
                if (!currentVersion.equals(version))
                {
                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setTitle("Что нового")
                            .setMessage(getString(R.string.update))
                            .setCancelable(false)
                            .setPositiveButton("OK",
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id)
                                        {
                                            SharedPreferences.Editor e = prefs.edit();
                                            e.putString("version", version);
                                            // commit writes synchronously, so the new version is
                                            // stored before createAdapter starts the first screen.
                                            e.commit();
                                            createAdapter();
                                        }
                                    });
                    AlertDialog alert = builder.create();
                    alert.show();
                } else
                    createAdapter();
            }
        }
    }
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        // Saves the identifier and title that onDrawerItemClick last recorded, so a restore
        // reopens that screen.
        super.onSaveInstanceState(outState);
        //отправка текущей позиции и заголовка
        outState.putInt(STATE_SELECTED_POSITION, drawer_currentitem);
        outState.putString(STATE_SELECTED_TITLE, drawer_currenttitle);
    }

    @Override
    protected void onStart()
    {
        Log.d(TAG, "onStart");
        if (getResources().getBoolean(R.bool.analytics_enabled))
        {
        }
        super.onStart();
    }

    @Override
    protected void onStop()
    {
        super.onStop();
        Log.d(TAG, "onStop");
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        Log.d(TAG, "onDestroy");
        ACTIVE_INSTANCE = null;
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        Log.d(TAG, "OnPause");
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * Picks the remembered title and identifier, falling back to news (11) when either is unset.
     * Example: after rotating on the schedule screen, item 12 and its title come from the Bundle;
     * on a fresh launch onCreate has already set 11 and "Новости".
     */
    public void createAdapter()
    {
        String title = "Новости";
        int item = 11;

        if(drawer_currenttitle!= null)
            title = drawer_currenttitle;
        if(drawer_currentitem != 0)
            item = drawer_currentitem;

        // In the shown flow ACTIVE_INSTANCE is this activity, so both branches show the same
        // screen; position and id are passed as 0, so the analytics label for this first screen is
        // "0".
        if (ACTIVE_INSTANCE != null)
        {
            ACTIVE_INSTANCE.onDrawerItemClick(0, 0, title, item);
            ACTIVE_INSTANCE.setTitle(title);
        } else {
            onDrawerItemClick(0, 0, title, item);
            setTitle(title);
        }

        // Runs on every create and restore, so the push subscription follows the current
        // preference each time.
        registerSubscribe(subs);

        Bundle bndl = new Bundle();
        // If a loader with this id already exists, LoaderManager reuses it and does not call
        // onCreateLoader again; otherwise Task is created and started.
        getLoaderManager().initLoader(LOADER_ID, bndl, StartActivity.this);
    }

    /**
     * Called from the drawer click listener and from createAdapter; the identifier picks the
     * screen, while id is only sent as the analytics label.
     */
    public void onDrawerItemClick(int position, long id, String title, int identifier)
    {
        Log.d(TAG, "onNavItemSelected - " + String.valueOf(id) + " / fromSavedInstanceState - " + String.valueOf(fromSavedInstanceState));
        // The forum link opens outside the app, so the shown screen stays the one to restore.
        if (identifier != 33) {
            drawer_currenttitle = title;
            drawer_currentitem = identifier;
        }

        /* Google Analytics */
        tracker.send(new HitBuilders.EventBuilder()
                .setCategory("Действие")
                .setAction("Выбор меню")
                .setLabel(String.valueOf(id))
                .build());

        FragmentManager fragmentManager = getFragmentManager();
        Bundle bndl = new Bundle();
        // Each fragment case puts a new instance into content_frame under its own tag; the cases
        // guarded by fromSavedInstanceState do nothing on the first call after a restore.
        switch (identifier)
        {
            //Новости
            case 11:
                // News is replaced even on a restore, so a rotation on this screen rebuilds the
                // fragment.
                fragment = new NewsFragment();
                fragmentManager.beginTransaction()
                        .replace(R.id.content_frame, fragment, "news")
                        .commit();
                break;
            //Расписание
            case 12:
                // After a restore the schedule fragment the framework re-attached is kept.
                if (!fromSavedInstanceState)
                {
                    fragment = (GPFragment) fragmentManager.findFragmentByTag("calendar");
                    fragment = new GPFragment();
                    fragmentManager.beginTransaction()
                            .replace(R.id.content_frame, fragment, "calendar")
                            .commit();
                } break;
            //Список команд
            case 13:
                if (!fromSavedInstanceState)
                {
                    fragment = (HTMLTaskFragment) fragmentManager.findFragmentByTag("teams");
                    fragment = new HTMLTaskFragment();
                    // Each standings screen gets a fresh argument Bundle whose "url" entry holds
                    // the page address for HTMLTaskFragment.
                    bndl = new Bundle();
                    bndl.putString("url", "http://www.racing-portal.example/Championship/2015/drivers.shtml");
                    fragment.setArguments(bndl);
                    fragmentManager.beginTransaction()
                            .replace(R.id.content_frame, fragment, "teams")
                            .commit();
                } break;
            //Личный зачет
            case 14:
                if (!fromSavedInstanceState)
                {
                    fragment = (HTMLTaskFragment) fragmentManager.findFragmentByTag("personpoints");
                    fragment = new HTMLTaskFragment();
                    bndl = new Bundle();
                    bndl.putString("url", "http://www.racing-portal.example/Championship/2015/personpoints.shtml");
                    fragment.setArguments(bndl);
                    fragmentManager.beginTransaction()
                            .replace(R.id.content_frame, fragment, "personpoints")
                            .commit();
                } break;
            //Командный зачет
            case 15:
                if (!fromSavedInstanceState)
                {
                    fragment = (HTMLTaskFragment) fragmentManager.findFragmentByTag("teampoints");
                    fragment = new HTMLTaskFragment();
                    bndl = new Bundle();
                    bndl.putString("url", "http://www.racing-portal.example/Championship/2015/teampoints.shtml");
                    fragment.setArguments(bndl);
                    fragmentManager.beginTransaction()
                            .replace(R.id.content_frame, fragment, "teampoints")
                            .commit();
                } break;
            case 16:
                if (!fromSavedInstanceState)
                {
                    fragment = (VideoFragment) fragmentManager.findFragmentByTag("videos");
                    fragment = new VideoFragment();
                    fragmentManager.beginTransaction()
                            .replace(R.id.content_frame, fragment, "videos")
                            .commit();
                } break;
            case 17://Twitter
                if(!fromSavedInstanceState)
                {
                    fragment = (TwitterFragment) fragmentManager.findFragmentByTag("twitter");
                    fragment = new TwitterFragment();
                    fragmentManager.beginTransaction()
                            .replace(R.id.content_frame, fragment, "twitter")
                            .commit();
                } break;
            case 18: //Тех.усиление
                // Tech-upgrade, live timing, about, settings and quotes are replaced on every
                // call, restore included.
                fragment = (Wildsoft)fragmentManager.findFragmentByTag("wildsoft");
                fragment = new Wildsoft();
                fragmentManager.beginTransaction()
                        .replace(R.id.content_frame, fragment, "wildsoft")
                        .commit();
                break;
            //Конкурс
            case 19:
                fragment = new CompetitionFragment();
                fragmentManager.beginTransaction()
                        .replace(R.id.content_frame, fragment, "competition")
                        .commit();
                break;
            //Переводы
            case 21:
                if (!fromSavedInstanceState)
                {
                    fragment = (TranslationFragment) fragmentManager.findFragmentByTag("translation");
                    fragment = new TranslationFragment();
                    fragmentManager.beginTransaction()
                            .replace(R.id.content_frame, fragment, "translation")
                            .commit();
                } break;
            //LiveTiming
            case 22:
                fragment = (NewLiveTimingFragment) fragmentManager.findFragmentByTag("livetiming");
                fragment = new NewLiveTimingFragment();
                fragmentManager.beginTransaction()
                        .replace(R.id.content_frame, fragment, "livetiming")
                        .commit();
                break;
            //О приложении
            case 31:
                fragment = (AboutFragment) fragmentManager.findFragmentByTag("about");
                fragment = new AboutFragment();
                fragmentManager.beginTransaction()
                        .replace(R.id.content_frame, fragment, "about")
                        .commit();
                break;
            //Настройки
            case 32:
                fragment = (PrefsFragment) fragmentManager.findFragmentByTag("preferences");
                fragment = new PrefsFragment();
                fragmentManager.beginTransaction()
                        .replace(R.id.content_frame, fragment, "preferences")
                        .commit();
                break;
            //Ссылка на форум
            case 33:
                // The view intent throws when no app can handle it. A centred toast is shown
                // instead. The stored item stays the shown screen, so a restore shows that screen.
                try
                {
                    Intent i = new Intent(Intent.ACTION_VIEW);
                    i.setData(Uri.parse("http://forum.racing-portal.example/"));
                    startActivity(i);
                } catch (Exception e) {
                    Toast toast = Toast.makeText(this,
                            "Не могу отрыть ссылку!", Toast.LENGTH_LONG);
                    toast.setGravity(Gravity.CENTER, 0, 0);
                    toast.show();
                }break;
            case 34:
                fragment = (QuoteFragment) fragmentManager.findFragmentByTag("quotes");
                fragment = new QuoteFragment();
                fragmentManager.beginTransaction()
                        .replace(R.id.content_frame, fragment, "quotes")
                        .commit();
                break;
            default: break;
        }

        // Cleared after the first call, so later drawer clicks replace the fragment normally.
        fromSavedInstanceState = false;
        //Устанавливаем заголовок
        setTitle(title);
    }

    /**
     * Subscribes to or unsubscribes from the "ch_f1n" push channel; with subscribe,
     * FakeStartActivity is the activity class given for the channel's notifications.
     * saveEventually queues the installation save, so it can complete later when the network is
     * back.
     */
    public void registerSubscribe(boolean subs)
    {
        Log.d(TAG, "Send parse subscribe - " + String.valueOf(subs));
        ParseInstallation pi = ParseInstallation.getCurrentInstallation();
        if(subs)
            PushService.subscribe(this,"ch_f1n",FakeStartActivity.class);
        else
            PushService.unsubscribe(this, "ch_f1n");
        pi.saveEventually();
    }

    @Override
    public void taskEnd() {
        Log.d(TAG, "taskEnd");
        if(start_dialog != null && start_dialog.isShowing())
        try {
            start_dialog.dismiss();
        } catch(Exception e){}
    }

    @Override
    public void onLoaderReset(Loader<GPStartButton> loader)
    {
        Log.d(TAG, "onLoaderReset");
    }

    @Override
    public Loader<GPStartButton> onCreateLoader(int id, Bundle args)
    {
        Log.d(TAG, "onCreateLoader");
        Loader<GPStartButton> loader = null;
        if (id == LOADER_ID)
        {
            loader = new Task(this, args);
        }
        loader.forceLoad();
        return loader;
    }

    @Override
    public void onLoadFinished(Loader<GPStartButton> loader, GPStartButton result)
    {
        Log.d(TAG, "onLoadFinished");
    }

    /**
     * Static nested class, so it keeps no implicit reference to the activity; the args Bundle is
     * accepted but not read.
     */
    private static final class Task extends AsyncTaskLoader<GPStartButton>
    {
        public Task(Context context, Bundle args)
        {
            super(context);
        }

        @Override
        public GPStartButton loadInBackground()
        {
            GPStartButton gpb = new GPStartButton();
            ParseQuery<ParseObject> query = ParseQuery.getQuery("CurrentEvent");
            //Включаем запрашиваемый класс во вложенный поиск
            query.include("Event");

            try
            {
                // Получить объект из datastore, здесь первый объект из очереди
                ParseObject pgp = query.getFirst();


                // The title is set before the flag is read, so a missing or failing flag still
                // leaves the title on the button.
                gpb.setTitle(pgp.getString("Text"));

                //Если существует флаг - вставляем
                ParseFile fileObject = (ParseFile)pgp.getParseObject("Event").get("Flag");
                byte[] data = fileObject.getData();

                // decodeByteArray returns null for bytes it cannot decode, and then no image is
                // set.
                Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);

                if(bitmap != null)
                    gpb.setImage(bitmap);

            } catch (Exception e)
            {
                // no current event, no linked event or no flag file: the button keeps what it has
                e.printStackTrace();
            }
            return gpb;
        }
    }

}
