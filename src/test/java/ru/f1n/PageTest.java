/*
 * Drives the article screens: HTMLPagerActivity reached from a news tap, HTMLActivity opened
 * directly with a URL, and a drawer entry whose page is loaded as it is. Article bodies are served
 * through StubWeb. Each WebView's shadow is checked for what it was last given through
 * loadDataWithBaseURL or loadUrl, and every check waits first because pages load in the
 * background.
 */
package ru.f1n;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.support.v4.view.ViewPager;
import android.webkit.WebView;

import java.lang.reflect.Field;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowWebView;

import stub.StubWeb;

public class PageTest extends AppTestBase {
    static final String NEWS_LINK = "http://www.f1news.ru/news/a.shtml";
    static final String LIFE_LINK = "http://f1life.ru/news/b";

    /**
     * Each article puts its text inside the block the app extracts, with other text outside that
     * block or in nested parts the app strips. The tests can then check both what stays and what
     * is cut.
     */
    static void articles() {
        StubWeb.put(NEWS_LINK, "<html><head><title>Статья A</title></head><body><ul><li>меню</li></ul>"
                + "<div class=\"post\"><p>Текст A</p><div class=\"post_foot\">подвал</div></div></body></html>");
        StubWeb.put(LIFE_LINK, "<html><head><title>Статья B</title></head><body><div class=\"column2\">"
                + "<p class=\"newsInfo\">инфо</p><p>Текст B</p><div id=\"addthis\" class=\"addthis_toolbox addthis_default_style\">"
                + "</div></div></body></html>");
    }

    /** What the WebView of the fragment shown in the activity was last given. */
    public static ShadowWebView web(android.app.Activity activity, int index) {
        // Collects WebViews depth first across the whole window, so index 0 is the first one in
        // view order. The pager's pages add theirs as they are built.
        final java.util.List<WebView> views = new java.util.ArrayList<>();
        collect(activity.getWindow().getDecorView(), views);
        return shadowOf(views.get(index));
    }

    private static void collect(android.view.View v, java.util.List<WebView> views) {
        if (v instanceof WebView) views.add((WebView) v);
        else if (v instanceof android.view.ViewGroup)
            for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++)
                collect(((android.view.ViewGroup) v).getChildAt(i), views);
    }

    public static String shown(ShadowWebView web) {
        // Null until something is loaded through loadDataWithBaseURL; a page opened only with
        // loadUrl also reads as null here.
        return web.getLastLoadDataWithBaseURL() == null ? null : web.getLastLoadDataWithBaseURL().data;
    }

    @Test
    public void thePagerShowsEachArticleAndItsMenuFollowsThePage() throws Exception {
        articles();
        StubWeb.put(F1NEWS, rss(item("A", NEWS_LINK, 5, null)));
        StubWeb.put(F1LIFE, rss(item("B", LIFE_LINK, 9, "http://f1life.ru/i.php?id=b")));
        StartActivity main = NewsTest.newsLoaded(2);
        android.widget.GridView grid = NewsTest.grid(main);
        // Tapping row 0 only records the pager intent on the main activity's shadow. The test then
        // starts HTMLPagerActivity with that intent itself.
        grid.performItemClick(grid.getAdapter().getView(0, null, grid), 0, 0);
        Intent open = shadowOf(main).getNextStartedActivity();

        ActivityController<HTMLPagerActivity> controller = Robolectric.buildActivity(HTMLPagerActivity.class, open).setup();
        final HTMLPagerActivity pager = controller.get();
        waitFor(() -> shown(web(pager, 0)) != null);
        ShadowWebView first = web(pager, 0);
        // Each feed's article gets the base URL of its own site, so relative links in the
        // extracted body resolve there.
        assertEquals("http://www.f1news.ru/", first.getLastLoadDataWithBaseURL().baseUrl);
        assertTrue(shown(first).contains("Текст A"));
        assertFalse(shown(first).contains("подвал"));
        assertFalse(shown(first).contains("меню"));

        // the screen comes back from the background before the swipe
        controller.pause().stop().restart().resume();
        ((ViewPager) pager.findViewById(R.id.pager)).setCurrentItem(1);
        // Page 1 matches grid row 1, which is B from the other feed.
        waitFor(() -> web(pager, 1) != null && shown(web(pager, 1)) != null);
        ShadowWebView second = web(pager, 1);
        assertEquals("http://www.f1life.ru/", second.getLastLoadDataWithBaseURL().baseUrl);
        assertTrue(shown(second).contains("Текст B"));
        assertFalse(shown(second).contains("инфо"));

        // shareIntent is private. Reading it shows that the share text followed the page to B's
        // link instead of staying on A.
        Field share = HTMLPagerActivity.class.getDeclaredField("shareIntent");
        share.setAccessible(true);
        assertEquals(LIFE_LINK, ((Intent) share.get(pager)).getStringExtra(Intent.EXTRA_TEXT));
        // Open in browser also uses the link of the page now shown.
        shadowOf(pager).clickMenuItem(R.id.html_menu_item_openinbrowser);
        assertEquals(LIFE_LINK, shadowOf(pager).getNextStartedActivity().getDataString());

        shadowOf(pager).clickMenuItem(R.id.html_menu_item_zoomIn);
        // One step up gives 250 and two steps down give 150, so each step moves the stored zoom by
        // 50. The value persists in the default shared preferences under zoom.
        assertEquals(250, PreferenceManager.getDefaultSharedPreferences(pager).getInt("zoom", 0));
        shadowOf(pager).clickMenuItem(R.id.html_menu_item_zoomOut);
        shadowOf(pager).clickMenuItem(R.id.html_menu_item_zoomOut);
        assertEquals(150, PreferenceManager.getDefaultSharedPreferences(pager).getInt("zoom", 0));
    }

    @Test
    public void aSinglePageShowsItsArticleAndAfterFortyOpensBackAsksForARating() {
        articles();
        // commit writes at once, so the activity reads 39. With that count, the first open below
        // does not ask for a rating and the second one does.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putInt("lunch_count", 39).commit();
        Intent open = new Intent(RuntimeEnvironment.getApplication(), HTMLActivity.class)
                .putExtra(HTMLActivity.url_string, LIFE_LINK);

        final HTMLActivity page = Robolectric.buildActivity(HTMLActivity.class, open).setup().get();
        waitFor(() -> shown(web(page, 0)) != null);
        assertTrue(shown(web(page, 0)).contains("Текст B"));
        shadowOf(page).clickMenuItem(R.id.html_menu_item_openinbrowser);
        assertEquals(LIFE_LINK, shadowOf(page).getNextStartedActivity().getDataString());
        // The first back press just finishes the activity.
        page.onBackPressed();
        assertTrue(page.isFinishing());

        ActivityController<HTMLActivity> again = Robolectric.buildActivity(HTMLActivity.class, open).setup();
        again.get().onBackPressed();
        // On the second open, back leaves the activity running and shows the rating dialog, whose
        // title must match rate_title.
        assertFalse(again.get().isFinishing());
        AlertDialog rate = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(again.get().getString(R.string.rate_title), shadowOf(rate).getTitle());
    }

    @Test
    public void aPageThatCannotBeExtractedIsShownAsItIs() {
        StartActivity main = startMain();
        String teams = "http://www.racing-portal.example/Championship/2015/drivers.shtml";
        StubWeb.put(teams, "<html><body>команды</body></html>");
        // The drawer entry with identifier 13 loads its URL whole with loadUrl. getLastLoadedUrl
        // changes, not the loadDataWithBaseURL data.
        openDrawer(main, 13);
        waitFor(() -> web(main, 0).getLastLoadedUrl() != null);
        assertEquals(teams, web(main, 0).getLastLoadedUrl());
        // The activity title switches to the section's name.
        assertEquals("Команды", main.getTitle().toString());
    }
}
