/*
 * Tests the section picker opened from drawer item 18. Its root page holds two selects: main
 * spinner position 1 leads to the Grand Prix list, position 2 to the circuit list. choose() sets a
 * spinner and waits until the next one is shown with an adapter, and titles() joins a spinner's
 * items. button() clicks the open button and returns the intent it started, whose url extra is
 * then loaded into an HTMLActivity.
 */
package ru.f1n.wildsoft;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.SpinnerAdapter;
import android.widget.Spinner;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import ru.f1n.AppTestBase;
import ru.f1n.HTMLActivity;
import ru.f1n.PageTest;
import ru.f1n.R;
import ru.f1n.StartActivity;
import stub.StubWeb;

public class WildsoftTest extends AppTestBase {
    static final String ROOT = "http://wildsoft.ru/";

    static Spinner spinner(StartActivity main, int id) {
        return (Spinner) main.findViewById(id);
    }

    static StartActivity wildsoft() {
        StubWeb.put(ROOT, "<html><body><select><option value=\"gp.php?y=2015&amp;gp=1\">Австралия 2015</option></select>"
                + "<select><option value=\"cir.php?id=7\">Альберт-Парк</option><option value=\"cir.php?id=8\">Сепанг</option></select>"
                + "</body></html>");
        StartActivity main = startMain();
        openDrawer(main, 18);
        assertEquals("Wildsoft", main.getTitle().toString());
        return main;
    }

    static void choose(final StartActivity main, int id, int position, final int filled) {
        spinner(main, id).setSelection(position);
        waitFor(() -> spinner(main, filled).getVisibility() == View.VISIBLE && spinner(main, filled).getAdapter() != null);
    }

    static String titles(SpinnerAdapter adapter) {
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < adapter.getCount(); i++) s.append(adapter.getItem(i)).append('|');
        return s.toString();
    }

    static Intent button(StartActivity main) {
        main.findViewById(R.id.wsbtn).performClick();
        return shadowOf(main).getNextStartedActivity();
    }

    @Test
    public void aTwoLevelSectionOpensTheChosenPageColumn() {
        final StartActivity main = wildsoft();
        choose(main, R.id.main_spinner, 2, R.id.sub_spinner);
        // The circuit list starts with a prompt, so position 2 is the second circuit, and its
        // relative value is joined to the root URL.
        assertEquals("Выберите раздел...|Альберт-Парк|Сепанг|", titles(spinner(main, R.id.sub_spinner).getAdapter()));
        // For this two-level section the open button shows as soon as the list is filled.
        assertEquals(View.VISIBLE, main.findViewById(R.id.wsbtn).getVisibility());
        spinner(main, R.id.sub_spinner).setSelection(2);
        Intent open = button(main);
        assertEquals("http://wildsoft.ru/cir.php?id=8", open.getStringExtra(HTMLActivity.url_string));

        StubWeb.put("http://wildsoft.ru/cir.php?id=8", "<html><head><title>Сепанг</title></head><body>"
                + "<div id=\"menu\">меню</div><div id=\"cir_column_2\">Трасса в Малайзии</div></body></html>");
        final HTMLActivity page = Robolectric.buildActivity(HTMLActivity.class, open).setup().get();
        waitFor(() -> PageTest.shown(PageTest.web(page, 0)) != null);
        // The page is loaded with a www base URL, and only the cir_column_2 block is kept, so the
        // menu text is dropped.
        assertEquals("http://www.wildsoft.ru/", PageTest.web(page, 0).getLastLoadDataWithBaseURL().baseUrl);
        assertTrue(PageTest.shown(PageTest.web(page, 0)).contains("Трасса в Малайзии"));
        assertTrue(!PageTest.shown(PageTest.web(page, 0)).contains("меню"));

        // a failed load leaves the spinners as they were, stops the progress bar and tells of it
        SpinnerAdapter circuits = spinner(main, R.id.sub_spinner).getAdapter();
        StubWeb.remove(ROOT);
        final int asked = StubWeb.asked.size();
        // With the root page removed, this choice makes a request that fails.
        spinner(main, R.id.main_spinner).setSelection(3);
        waitFor(() -> StubWeb.asked.size() > asked);
        try {
            // A short pause so that the failed load has finished before the checks.
            Thread.sleep(300);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
        waitFor(() -> true);
        assertSame(circuits, spinner(main, R.id.sub_spinner).getAdapter());
        assertEquals(View.GONE, main.findViewById(R.id.sub_pb).getVisibility());
        assertEquals("Не удалось загрузить страницу!", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aThreeLevelSectionOpensALinkOfTheChosenGrandPrix() {
        final StartActivity main = wildsoft();
        String gp = "http://wildsoft.ru/gp.php?y=2015&gp=1";
        StubWeb.put(gp, "<html><head><title>Австралия</title></head><body><div id=\"links\">"
                + "<a href=\"gpr.php?y=2015&amp;gp=1\">Итоги</a><a href=\"gp.php?y=2015&amp;gp=1&amp;t=q\">Квалификация</a></div>"
                + "<div id=\"gp_column_2\">Гран При Австралии</div></body></html>");
        choose(main, R.id.main_spinner, 1, R.id.sub_spinner);
        // The open button is hidden after the Grand Prix list is filled.
        assertEquals(View.GONE, main.findViewById(R.id.wsbtn).getVisibility());
        choose(main, R.id.sub_spinner, 1, R.id.var_spinner);
        // The third spinner lists the page's links with no prompt, so position 1 is the second
        // link. Its &amp; entities come back as plain & in the URL.
        assertEquals("Итоги|Квалификация|", titles(spinner(main, R.id.var_spinner).getAdapter()));
        spinner(main, R.id.var_spinner).setSelection(1);
        assertEquals(gp + "&t=q", button(main).getStringExtra(HTMLActivity.url_string));

        Intent open = new Intent(main, HTMLActivity.class).putExtra(HTMLActivity.url_string, gp);
        final HTMLActivity page = Robolectric.buildActivity(HTMLActivity.class, open).setup().get();
        waitFor(() -> PageTest.shown(PageTest.web(page, 0)) != null);
        String shown = PageTest.shown(PageTest.web(page, 0));
        // The shown page gains an onLoad call whose first two arguments match the y and gp values
        // of the URL.
        assertTrue(shown.contains("onLoad=\"DrawTable('2015','1','c','','','');"));
        assertTrue(shown.contains("Гран При Австралии"));
    }
}
