/*
 * Tests the live text feed screen, opened from drawer item 21. It polls a messages URL carrying
 * the highest message id seen, and a session URL with the race state. put() stores bodies
 * windows-1251 encoded. translation() waits until the message list holds exactly the given count.
 * The tests cover message order and paging, two shapes of the drivers field, the flag, laps and
 * temperature texts, what a failed poll leaves, the state kept over recreation and polling after a
 * stop.
 */
package ru.f1n.trans;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.nio.charset.Charset;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;

import ru.f1n.AppTestBase;
import ru.f1n.R;
import ru.f1n.StartActivity;
import stub.StubWeb;

public class TranslationTest extends AppTestBase {
    static final String MSG = "http://livefeed.example/live/msg.json?id=";
    static final String SESSION = "http://livefeed.example/live/session.json";

    static void put(String url, String json) {
        StubWeb.put(url, json.getBytes(Charset.forName("windows-1251")));
    }

    static ListView list(StartActivity main, int id) {
        return (ListView) main.findViewById(id);
    }

    static String text(StartActivity main, int id) {
        return ((TextView) main.findViewById(id)).getText().toString();
    }

    /**
     * The first driver has no gap or interval. The second has an empty position, and both its gap
     * and interval are 1.2.
     */
    static final String RACE = "{\"mode\":\"race\",\"flag\":\"yellow\",\"airtemp\":\"22\",\"tracktemp\":\"35\","
            + "\"currentlap\":\"12\",\"totallaps\":\"58\",\"drivers\":["
            + "{\"position\":\"1\",\"name\":\"Хэмилтон\",\"last_lap\":\"1:30.100\"},"
            + "{\"position\":\"\",\"name\":\"Росберг\",\"gap\":\"1.2\",\"interval\":\"1.2\",\"last_lap\":\"1:30.500\"}]}";

    static StartActivity translation(final int messages) {
        final StartActivity main = startMain();
        openDrawer(main, 21);
        // The count must be equal, not at least, so asking for 0 returns as soon as an adapter is
        // set.
        waitFor(() -> list(main, R.id.TranslationlistView).getAdapter() != null
                && list(main, R.id.TranslationlistView).getAdapter().getCount() == messages);
        return main;
    }

    @Test
    public void messagesComeNewestOnTopFromTheHighestIdSeen() {
        // The first poll asks with id 0, and the reply lists id 2 before id 1.
        put(MSG + "0", "{\"messages\":[{\"id\":2,\"msg\":\"Круг 1\",\"tm\":\"15:02\"},{\"id\":1,\"msg\":\"Старт\",\"tm\":\"15:00\"}]}");
        put(SESSION, RACE);
        final StartActivity main = translation(2);
        assertEquals("F1News", main.getTitle().toString());
        ListView messages = list(main, R.id.TranslationlistView);
        assertEquals("Круг 1", cell(messages, 0, R.id.translation_list_text));
        assertEquals("#1", cell(messages, 1, R.id.translation_list_id));

        // The next poll asks with 2, the highest id so far, and its one new message goes to the
        // top.
        put(MSG + "2", "{\"messages\":[{\"id\":3,\"msg\":\"Круг 2\",\"tm\":\"15:04\"}]}");
        main.findViewById(R.id.translation_updbtn).performClick();
        waitFor(() -> list(main, R.id.TranslationlistView).getAdapter().getCount() == 3);
        assertEquals("#3", cell(list(main, R.id.TranslationlistView), 0, R.id.translation_list_id));
        assertEquals("15:04", cell(list(main, R.id.TranslationlistView), 0, R.id.translation_list_time));
    }

    @Test
    public void standingsFillTheirPlacesFromAnArray() {
        put(MSG + "0", "{\"messages\":[]}");
        put(SESSION, RACE);
        StartActivity main = translation(0);
        ListView pilots = list(main, R.id.TranslationlistViewPilots);
        // The list has 20 rows even though the body names only two drivers.
        assertEquals(20, pilots.getAdapter().getCount());
        assertEquals("1", cell(pilots, 0, R.id.position_list_pos));
        assertEquals("Хэмилтон", cell(pilots, 0, R.id.position_list_pilot));
        assertEquals("1:30.100", cell(pilots, 0, R.id.position_list_lap));
        // With no gap or interval only the signs remain. The second driver's 1.2 values show as
        // -1.2/+1.2, and its row shows the pit label.
        assertEquals("-/+", cell(pilots, 0, R.id.position_list_gap));
        assertEquals("Росберг", cell(pilots, 1, R.id.position_list_pilot));
        assertEquals("-1.2/+1.2", cell(pilots, 1, R.id.position_list_gap));
        assertEquals("пит:", cell(pilots, 1, R.id.position_list_pit));
        // Air then track temperature, then current over total laps. The yellow flag becomes a
        // multiply colour filter on the status image.
        assertEquals("22/35", text(main, R.id.translation_temp));
        assertEquals("12/58", text(main, R.id.translation_laps));
        assertEquals(new PorterDuffColorFilter(main.getResources().getColor(R.color.yellow), PorterDuff.Mode.MULTIPLY),
                ((ImageView) main.findViewById(R.id.translation_status)).getColorFilter());
    }

    @Test
    public void standingsFillTheirPlacesFromAnObjectKeyedByIndex() {
        put(MSG + "0", "{\"messages\":[]}");
        // Here drivers is an object keyed by index with numeric positions, and key 0 holds second
        // place. Rows therefore follow position, not key order. A qualifying body's time comes
        // from best_lap.
        put(SESSION, "{\"mode\":\"qualification\",\"flag\":\"red\",\"drivers\":{"
                + "\"0\":{\"position\":2,\"name\":\"Росберг\",\"best_lap\":\"1:26.921\",\"gap\":\"0.594\"},"
                + "\"1\":{\"position\":1,\"name\":\"Хэмилтон\",\"best_lap\":\"1:26.327\"}}}");
        StartActivity main = translation(0);
        ListView pilots = list(main, R.id.TranslationlistViewPilots);
        assertEquals("Хэмилтон", cell(pilots, 0, R.id.position_list_pilot));
        assertEquals("1:26.327", cell(pilots, 0, R.id.position_list_lap));
        // In qualifying the leader's gap is a lone dash, and others get a space and a plus before
        // the gap.
        assertEquals("-", cell(pilots, 0, R.id.position_list_gap));
        assertEquals("2", cell(pilots, 1, R.id.position_list_pos));
        assertEquals(" +0.594", cell(pilots, 1, R.id.position_list_gap));
        assertEquals(new PorterDuffColorFilter(main.getResources().getColor(R.color.red), PorterDuff.Mode.MULTIPLY),
                ((ImageView) main.findViewById(R.id.translation_status)).getColorFilter());
    }

    @Test
    public void aFailedPollLeavesTheScreenAndTheNextOneGoesOn() {
        put(MSG + "0", "{\"messages\":[{\"id\":1,\"msg\":\"Старт\",\"tm\":\"15:00\"}]}");
        put(SESSION, RACE);
        ActivityController<StartActivity> controller = startMainController();
        final StartActivity main = controller.get();
        openDrawer(main, 21);
        waitFor(() -> list(main, R.id.TranslationlistView).getAdapter() != null);

        // Nothing is stored under MSG + 1, the id this click asks for, so this poll fails.
        final int asked = StubWeb.asked.size();
        main.findViewById(R.id.translation_updbtn).performClick();
        // Exactly one new request with the progress bar hidden again marks the end of the failed
        // poll.
        waitFor(() -> StubWeb.asked.size() == asked + 1 && main.findViewById(R.id.progress_bar).getVisibility() == View.GONE);
        // The message, temperature and drivers from before the failure are all still shown.
        assertEquals(1, list(main, R.id.TranslationlistView).getAdapter().getCount());
        assertEquals("22/35", text(main, R.id.translation_temp));
        assertEquals("Хэмилтон", cell(list(main, R.id.TranslationlistViewPilots), 0, R.id.position_list_pilot));

        put(MSG + "1", "{\"messages\":[{\"id\":2,\"msg\":\"Круг 1\",\"tm\":\"15:02\"}]}");
        main.findViewById(R.id.translation_updbtn).performClick();
        waitFor(() -> list(main, R.id.TranslationlistView).getAdapter().getCount() == 2);
        assertEquals("Круг 1", cell(list(main, R.id.TranslationlistView), 0, R.id.translation_list_text));

        // a recreated screen shows its saved result, whatever the feed says now
        StubWeb.remove(SESSION);
        controller.recreate();
        final StartActivity again = controller.get();
        waitFor(() -> again.findViewById(R.id.TranslationlistView) != null
                && list(again, R.id.TranslationlistView).getAdapter() != null);
        assertEquals("Круг 1", cell(list(again, R.id.TranslationlistView), 0, R.id.translation_list_text));
        assertEquals("Старт", cell(list(again, R.id.TranslationlistView), 1, R.id.translation_list_text));
        assertTrue(text(again, R.id.translation_temp).equals("22/35"));

        // polling stops while the screen is away and starts again when it comes back
        waitFor(() -> again.findViewById(R.id.progress_bar).getVisibility() == View.GONE);
        // The progress bar was hidden first, so no poll is running when the count is taken.
        controller.pause().stop();
        final int polled = StubWeb.asked.size();
        controller.restart().resume();
        waitFor(() -> StubWeb.asked.size() > polled);
    }
}
