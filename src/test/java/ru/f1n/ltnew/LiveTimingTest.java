/*
 * Drives the live timing screen against a canned page. Each test stores page bytes under a URL
 * with StubWeb and maps a session name to that URL through a saved _Config object. It then opens
 * the screen from drawer item 22 and picks a mode in its spinner. The page's script calls carry
 * driver lines ('f'), sector lines ('o') and weather ('sq'). The tests check the list rows, header
 * texts and flag colour, or that the message view shows instead.
 */
package ru.f1n.ltnew;

import static org.junit.Assert.assertEquals;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.parse.ParseObject;

import org.junit.Test;

import ru.f1n.AppTestBase;
import ru.f1n.R;
import ru.f1n.StartActivity;
import stub.StubWeb;

public class LiveTimingTest extends AppTestBase {
    /**
     * The two 'f' lines come in reverse order of their fourth field, so the sort is visible: row 0
     * is built from the second 'f' line and, judging by its sector values, from the second 'o'
     * line too.
     */
    static final String PAGE = "http://live.racing-portal.example/timing.html";
    static final String DATA = "<html><script>"
            + "SP._input_('f',{\"free\":{\"DR\":[{\"F\":\"Росберг,90.5,x,2,3770\"},{\"F\":\"Хэмилтон,90.123,x,1,0\"}],"
            + "\"L\":12,\"TL\":58,\"S\":\"Race\",\"FL\":\"Y\"}});\n"
            + "SP._input_('o',{\"R\":{\"DR\":[{\"O\":\"a,b,xYWGx,0,x,28.3,30.4,31.5\"},{\"O\":\"a,b,xPGWx,0.1,x,28.1,30.2,31.3\"}]}});\n"
            + "SP._input_('sq',{\"A\":{\"W\":\"35,22\"}});\n"
            + "</script></html>";

    /**
     * The tests pair each mode with the session name stored here: Race with 4, Practice1 with 0,
     * Qualifying with 2.
     */
    static void config(String session, String url) {
        ParseObject config = new ParseObject("_Config");
        config.put(session, url);
        config.save();
    }

    /**
     * Returns once either the list or the message view is visible, so callers that need the list
     * wait for it again.
     */
    static StartActivity timing(int mode) {
        final StartActivity main = startMain();
        openDrawer(main, 22);
        ((Spinner) main.findViewById(R.id.lt_new_mode)).setSelection(mode);
        waitFor(() -> main.findViewById(R.id.lt_new_list).getVisibility() == View.VISIBLE
                || main.findViewById(R.id.lt_new_tv).getVisibility() == View.VISIBLE);
        return main;
    }

    @Test
    public void aRaceShowsItsDriversInPlace() {
        // The page is windows-1251 encoded, so the Cyrillic names match only if the screen decodes
        // it in that charset.
        StubWeb.put(PAGE, DATA.getBytes(java.nio.charset.Charset.forName("windows-1251")));
        config("Race", PAGE);
        final StartActivity main = timing(4);
        waitFor(() -> main.findViewById(R.id.lt_new_list).getVisibility() == View.VISIBLE);
        ListView list = (ListView) main.findViewById(R.id.lt_new_list);
        assertEquals("Live timing", main.getTitle().toString());
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("1", cell(list, 0, R.id.position_list_pos));
        assertEquals("Хэмилтон", cell(list, 0, R.id.position_list_pilot));
        // The 'f' lap 90.123 is seconds and shows as one minute 30.123.
        assertEquals("01:30.123", cell(list, 0, R.id.position_list_lap));
        assertEquals("0", cell(list, 0, R.id.position_list_gap));
        // The first sector 28.1 is padded to three decimals. Its purple goes with the P right
        // after the leading x in that line's third field.
        assertEquals("28.100", cell(list, 0, R.id.position_list_s1));
        assertEquals(main.getResources().getColor(R.color.lt_purple), ((TextView) list.getAdapter().getView(0, null, list)
                .findViewById(R.id.position_list_s1)).getCurrentTextColor());
        assertEquals(Color.RED, ((TextView) list.getAdapter().getView(0, null, list)
                .findViewById(R.id.position_list_pos)).getCurrentTextColor());
        // The second driver's fifth field, 3770, shows as 00.377 in the gap column.
        assertEquals("00.377", cell(list, 1, R.id.position_list_gap));
        assertEquals(View.VISIBLE, main.findViewById(R.id.position_list_gap).getVisibility());
        // L and TL join as L12/58, while the 'sq' pair 35,22 is shown the other way round with a
        // C.
        assertEquals("L12/58", ((TextView) main.findViewById(R.id.lt_tv_laps)).getText().toString());
        assertEquals("22/35C", ((TextView) main.findViewById(R.id.lt_tv_temp)).getText().toString());
        assertEquals(Color.YELLOW, ((ColorDrawable) main.findViewById(R.id.lt_tv_flag).getBackground()).getColor());
    }

    @Test
    public void aPageWithoutSessionOrWeatherListsUnplacedDriversLast() {
        // The driver with empty place and lap fields comes first in the page but is expected last.
        // There are three short 'o' lines, one per driver, and no L, TL or 'sq' values.
        StubWeb.put(PAGE, ("<html><script>SP._input_('f',{\"free\":{\"DR\":[{\"F\":\"Алонсо,,x,,0\"},"
                + "{\"F\":\"Росберг,90.5,x,2,3770\"},{\"F\":\"Хэмилтон,90.123,x,1,0\"}],\"FL\":\"C\"}});"
                + "SP._input_('o',{\"R\":{\"DR\":[" + String.join(",", java.util.Collections.nCopies(3, "{\"O\":\"a,b,xWWWx,0\"}"))
                + "]}});</script></html>")
                .getBytes(java.nio.charset.Charset.forName("windows-1251")));
        config("Race", PAGE);
        final StartActivity main = timing(4);
        ListView list = (ListView) main.findViewById(R.id.lt_new_list);
        assertEquals(View.VISIBLE, list.getVisibility());
        assertEquals("Хэмилтон", cell(list, 0, R.id.position_list_pilot));
        assertEquals("Росберг", cell(list, 1, R.id.position_list_pilot));
        assertEquals("Алонсо", cell(list, 2, R.id.position_list_pilot));
        assertEquals("", ((TextView) main.findViewById(R.id.lt_tv_laps)).getText().toString());
        assertEquals("", ((TextView) main.findViewById(R.id.lt_tv_temp)).getText().toString());
    }

    @Test
    public void aPracticeHasNoGapColumn() {
        StubWeb.put(PAGE, DATA.getBytes(java.nio.charset.Charset.forName("windows-1251")));
        config("Practice1", PAGE);
        final StartActivity main = timing(0);
        waitFor(() -> main.findViewById(R.id.lt_new_list).getVisibility() == View.VISIBLE);
        ListView list = (ListView) main.findViewById(R.id.lt_new_list);
        // For a practice the gap column is gone both in the header and in each row's view.
        assertEquals(View.GONE, main.findViewById(R.id.position_list_gap).getVisibility());
        assertEquals(View.GONE, list.getAdapter().getView(0, null, list).findViewById(R.id.position_list_gap).getVisibility());
        assertEquals("Хэмилтон", cell(list, 0, R.id.position_list_pilot));
    }

    @Test
    public void aMissingSessionOrAPageWithoutDataShowsTheMessage() {
        StubWeb.put(PAGE, "<html>нет данных</html>");
        config("Qualifying", PAGE);
        StartActivity main = timing(2);
        assertEquals(View.VISIBLE, main.findViewById(R.id.lt_new_tv).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.lt_new_list).getVisibility());

        // The second opening waits until PAGE was requested and the progress bar is gone before
        // expecting the message.
        main = timing(3);
        waitFor(() -> StubWeb.asked.contains(PAGE));
        final StartActivity qualifying = main;
        waitFor(() -> qualifying.findViewById(R.id.lt_new_pb).getVisibility() == View.GONE);
        assertEquals(View.VISIBLE, main.findViewById(R.id.lt_new_tv).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.lt_new_list).getVisibility());
    }
}
