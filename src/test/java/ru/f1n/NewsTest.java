/*
 * Checks the news grid end to end. Both feeds are served through StubWeb, StartActivity merges
 * them, and the tests read rows back through the adapter. They cover each row's age text, the
 * enclosure rewrite for one feed, a swipe refresh that adds only newer items, the no-network
 * dialog, and what a tap opens or refuses.
 */
package ru.f1n;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.widget.GridView;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import stub.StubWeb;

public class NewsTest extends AppTestBase {

    static GridView grid(StartActivity main) {
        return (GridView) main.findViewById(R.id.listViewNews);
    }

    /**
     * Overloads AppTestBase.cell for a GridView and returns the TextView itself, so tests can
     * check its colour as well as its text.
     */
    static TextView cell(GridView grid, int position, int id) {
        return (TextView) grid.getAdapter().getView(position, null, grid).findViewById(id);
    }

    static StartActivity newsLoaded(final int count) {
        final StartActivity main = startMain();
        // Waits until the grid exists and holds exactly count rows; any other count ends in a
        // timeout after 20 seconds.
        waitFor(() -> grid(main) != null && grid(main).getAdapter().getCount() == count);
        return main;
    }

    @Test
    public void bothFeedsLoadNewestFirstWithTheirAges() {
        // Ages of 5 minutes, 90 minutes, 3 days and 10 days are spread across the two feeds. The
        // order A, B, C, D therefore holds only if the merged list is sorted by date.
        StubWeb.put(F1NEWS, rss(item("A", "http://www.f1news.ru/news/a.shtml", 5, null),
                item("C", "http://www.f1news.ru/news/c.shtml", 3 * 24 * 60, null)));
        // The &amp; is an XML entity, so after parsing the app sees a plain & and a width of 100.
        // The last assertion expects that width replaced by 644.
        StubWeb.put(F1LIFE, rss(item("B", "http://f1life.ru/news/b", 90, "http://f1life.ru/i.php?id=b&amp;w=100"),
                item("D", "http://f1life.ru/news/d", 10 * 24 * 60, "http://f1life.ru/i.php?id=d&amp;w=100")));
        GridView grid = grid(newsLoaded(4));

        String[] titles = {"A", "B", "C", "D"};
        for (int i = 0; i < 4; i++)
            assertEquals(titles[i], cell(grid, i, R.id.news_list_title).getText().toString());
        // Five minutes shows as minutes. Ninety minutes shows as 1 hour, so the hour count is
        // rounded down.
        assertEquals("5 мин. назад", cell(grid, 0, R.id.news_list_date).getText().toString());
        assertEquals("1 ч. назад", cell(grid, 1, R.id.news_list_date).getText().toString());
        // Three days old shows the weekday name of its date in the default locale. Ten days old
        // falls back to NewsListViewAdapter.sdf.
        Calendar c = Calendar.getInstance();
        c.setTime(RSSFeed.getInstance().getFeed().get(2).getPubdate());
        assertEquals(c.getDisplayName(Calendar.DAY_OF_WEEK, Calendar.LONG, Locale.getDefault()),
                cell(grid, 2, R.id.news_list_date).getText().toString());
        Date d = RSSFeed.getInstance().getFeed().get(3).getPubdate();
        assertEquals(NewsListViewAdapter.sdf.format(d), cell(grid, 3, R.id.news_list_date).getText().toString());
        // f1life pictures are asked in their wide size
        assertEquals("http://f1life.ru/i.php?id=b&w=644", RSSFeed.getInstance().getFeed().get(1).getEnclosure());
    }

    static void swipe(StartActivity main) throws Exception {
        SwipeRefreshLayout layout = (SwipeRefreshLayout) main.findViewById(R.id.activity_main_swipe_refresh_layout);
        // SwipeRefreshLayout keeps its listener in the private field mListener. Calling its
        // onRefresh starts the same refresh a pull gesture would, without simulating touch.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(layout)).onRefresh();
    }

    @Test
    public void aSwipeLoadsOnlyNewerItemsOnTop() throws Exception {
        // Reusing this exact item string keeps A's date the same in both versions of the feed. On
        // refresh A is then not newer than the last date, and only N is added.
        String a = item("A", "http://www.f1news.ru/news/a.shtml", 30, null);
        StubWeb.put(F1NEWS, rss(a));
        StubWeb.put(F1LIFE, rss());
        final StartActivity main = newsLoaded(1);

        StubWeb.put(F1NEWS, rss(item("N", "http://www.f1news.ru/news/n.shtml", 1, null), a));
        swipe(main);
        // Two rows rather than three show that A was not added twice; N on top shows that new
        // items go first.
        waitFor(() -> grid(main).getAdapter().getCount() == 2);
        assertEquals("N", cell(grid(main), 0, R.id.news_list_title).getText().toString());
        assertEquals("A", cell(grid(main), 1, R.id.news_list_title).getText().toString());

        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network ConnectionDetector reports offline, and the swipe shows a dialog
        // instead of loading. The dialog's title is checked in the app's language.
        shadowOf(cm).setActiveNetworkInfo(null);
        swipe(main);
        AlertDialog noNet = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Нет сети", shadowOf(noNet).getTitle());
    }

    @Test
    public void aTapOpensThePagerAtTheItemAndGreysIt() {
        // Rows sort as A (5 min), G (6 min), B (7 min), so position 2 is B from the second feed.
        StubWeb.put(F1NEWS, rss(item("A", "http://www.f1news.ru/news/a.shtml", 5, null),
                item("G", "http://www.f1news.ru/gallery/g.shtml", 6, null)));
        StubWeb.put(F1LIFE, rss(item("B", "http://f1life.ru/news/b", 7, "http://f1life.ru/i.php?id=b")));
        StartActivity main = newsLoaded(3);
        GridView grid = grid(main);
        int black = main.getResources().getColor(R.color.black);
        int grey = main.getResources().getColor(R.color.devider_darkgray);
        assertEquals(black, cell(grid, 2, R.id.news_list_date).getCurrentTextColor());

        grid.performItemClick(grid.getAdapter().getView(2, null, grid), 2, 2);
        Intent pager = shadowOf(main).getNextStartedActivity();
        assertEquals(HTMLPagerActivity.class.getName(), pager.getComponent().getClassName());
        // The pager intent carries position 2 as its item_id and B's link as its URL.
        assertEquals(2, pager.getLongExtra(HTMLPagerActivity.item_id, -1));
        assertEquals("http://f1life.ru/news/b", pager.getStringExtra(HTMLPagerActivity.url_string));
        // Only the tapped row's date turns grey, and a row rebuilt from a null convertView still
        // shows it. The read state is therefore kept outside the row view.
        assertEquals(grey, cell(grid, 2, R.id.news_list_date).getCurrentTextColor());
        assertEquals(black, cell(grid, 0, R.id.news_list_date).getCurrentTextColor());

        // G's link is a gallery page, so tapping it only shows a toast and starts no activity.
        grid.performItemClick(grid.getAdapter().getView(1, null, grid), 1, 1);
        assertEquals("Галерея не поддерживается!", ShadowToast.getTextOfLatestToast());
        assertTrue(shadowOf(main).getNextStartedActivity() == null);
    }
}
