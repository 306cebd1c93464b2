/*
 * Base for the app's Robolectric tests. Before each test it starts StubWeb and empties both its
 * registered responses and the shared RSSFeed, so no test sees another's pages or items. Tests
 * register bodies under URLs, build feed XML with rss and item, launch StartActivity through
 * startMain, and then poll with waitFor, since feed and page loads run off the main thread. The
 * drawer helpers find the drawer list by walking the window's views rather than by id.
 */
package ru.f1n;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.mikepenz.materialdrawer.model.interfaces.IDrawerItem;
import com.mikepenz.materialdrawer.model.interfaces.Nameable;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import stub.StubWeb;

/** Starts the stand-in web server for each test and drives the app as a user would. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    /**
     * Feed URLs the app requests; tests register their feed bodies under these exact strings.
     */
    protected static final String F1NEWS = "http://www.f1news.ru/export/news.xml";
    protected static final String F1LIFE = "http://f1life.ru/system/services/rss.php?service=News&site=1";

    @Before
    public void startWeb() throws Exception {
        // Sends the app's log output to the console so it appears in the test run.
        org.robolectric.shadows.ShadowLog.stream = System.out;
        // a spinner's selection reaches its listener once, after layout, as on a device
        System.setProperty("robolectric.useRealSpinnerSelection", "true");
        StubWeb.start();
        StubWeb.clear();
        // RSSFeed is a singleton; without this clear, items from one test would carry into the
        // next.
        RSSFeed.getInstance().clear();
    }

    /** Runs the main looper until done holds, while background work goes on. */
    public static void waitFor(BooleanSupplier done) {
        // Gives up after 20 seconds, checking about every 20 ms. Idling first runs any main-thread
        // work that background loads have posted, so the condition sees its effects.
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) fail("timed out");
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /** The text of a view in a row of a list. */
    public static String cell(ListView list, int position, int id) {
        // getView with a null convertView builds a fresh row, so the text reflects the adapter's
        // current data rather than a recycled view.
        return ((android.widget.TextView) list.getAdapter().getView(position, null, list).findViewById(id))
                .getText().toString();
    }

    public static String rss(String... items) {
        return "<?xml version=\"1.0\" encoding=\"utf-8\"?><rss version=\"2.0\"><channel><title>feed</title>"
                + String.join("", items) + "</channel></rss>";
    }

    public static String item(String title, String link, long minutesAgo, String enclosure) {
        // Uses the same pattern and English names that RSSParser reads, so every generated date
        // parses. For example, minutesAgo 90 gives a time 5400000 ms before now.
        SimpleDateFormat rfc822 = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss Z", Locale.ENGLISH);
        return "<item><title>" + title + "</title><link>" + link + "</link><description>" + title
                + " text</description><pubDate>" + rfc822.format(new Date(System.currentTimeMillis() - minutesAgo * 60000))
                + "</pubDate>" + (enclosure == null ? "" : "<enclosure url=\"" + enclosure + "\" type=\"image/png\"/>")
                + "</item>";
    }

    /** Starts the app from its launcher, follows it to StartActivity and answers its what's-new dialog. */
    public static StartActivity startMain() {
        return startMainController().get();
    }

    public static ActivityController<StartActivity> startMainController() {
        // FakeStartActivity is launched first, and only the next intent it starts is used. That
        // intent, with whatever extras it carries, then starts StartActivity.
        FakeStartActivity gate = Robolectric.buildActivity(FakeStartActivity.class).setup().get();
        Intent next = shadowOf(gate).getNextStartedActivity();
        ActivityController<StartActivity> main = Robolectric.buildActivity(StartActivity.class, next).setup();
        AlertDialog whatsNew = ShadowAlertDialog.getLatestAlertDialog();
        // The what's-new dialog may not appear. When it is showing, its positive button is
        // pressed, and idle then runs whatever that click posted.
        if (whatsNew != null && whatsNew.isShowing())
            whatsNew.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return main;
    }

    static ListView drawerList(StartActivity main) {
        return findList(main.getWindow().getDecorView());
    }

    private static ListView findList(android.view.View v) {
        // Takes the first ListView, searching depth first, whose adapter holds more than 10
        // entries. Lists with 10 or fewer entries are passed over.
        if (v instanceof ListView && ((ListView) v).getAdapter() != null
                && ((ListView) v).getAdapter().getCount() > 10) return (ListView) v;
        if (v instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) {
                ListView l = findList(((android.view.ViewGroup) v).getChildAt(i));
                if (l != null) return l;
            }
        }
        return null;
    }

    public static List<String> drawerNames(StartActivity main) {
        ListAdapter adapter = drawerList(main).getAdapter();
        List<String> names = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            Object item = adapter.getItem(i);
            // Entries that are not Nameable are skipped, so the list holds only names read from
            // string resources.
            if (item instanceof Nameable) names.add(main.getString(((Nameable) item).getNameRes()));
        }
        return names;
    }

    /** Clicks the drawer entry that carries identifier. */
    public static void openDrawer(StartActivity main, int identifier) {
        ListView list = drawerList(main);
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            Object item = adapter.getItem(i);
            if (item instanceof IDrawerItem && ((IDrawerItem) item).getIdentifier() == identifier) {
                // Builds the row through the adapter and clicks it with its position and id, as a
                // tap would. Idle then runs what the click posted to the main looper before the
                // method returns.
                list.performItemClick(adapter.getView(i, null, list), i, adapter.getItemId(i));
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        // Fails the test when no entry matches, instead of quietly doing nothing.
        fail("no drawer item " + identifier);
    }
}
