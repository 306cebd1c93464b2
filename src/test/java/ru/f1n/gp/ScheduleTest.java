/*
 * Tests the Grand Prix schedule screen and the start loader. currentEvent seeds Parse with the
 * shape the app reads: an Event with name, session times, weather and a flag image, a CurrentEvent
 * pointing at it, and two EventLinks rows. The schedule screen, opened through the drawer, fills
 * in later, so the tests poll with waitFor before reading views. A missing CurrentEvent or any
 * missing session leaves the screen blank rather than half filled.
 */
package ru.f1n.gp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.AsyncTaskLoader;
import android.content.Intent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.parse.Parse;
import com.parse.ParseFile;
import com.parse.ParseObject;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.Locale;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import ru.f1n.AppTestBase;
import ru.f1n.HTMLActivity;
import ru.f1n.R;
import ru.f1n.StartActivity;

public class ScheduleTest extends AppTestBase {

    /**
     * The current event as the app's backend holds it: a CurrentEvent pointing at its Event, and two links; the
     * Event lacks the fields named.
     */
    public static void currentEvent(String... without) throws Exception {
        ParseObject event = new ParseObject("Event");
        event.put("Name", "Гран При Австралии");
        event.put("Round", 1);
        event.put("Laps", "58");
        event.put("Distance", "5.303 км");
        event.put("Practice1", "2015-03-13T01:30:00 +0000");
        event.put("Practice2", "2015-03-13T05:30:00 +0000");
        event.put("Practice3", "2015-03-14T03:00:00 +0000");
        event.put("Qualifying", "2015-03-14T06:00:00 +0000");
        event.put("Race", "2015-03-15T05:00:00 +0000");
        event.put("resCircuit", "aus");
        event.put("fri_air", "+22");
        event.put("sun_asp", "+35");
        // The flag is the circuit drawable read from the app's resources on disk, so the event
        // carries real image bytes.
        event.put("Flag", new ParseFile(Files.readAllBytes(Paths.get("src/main/res/drawable/aus.png"))));
        // Each named key is put as null, which lets a test drop a single field such as Practice3.
        for (String key : without) event.put(key, null);
        ParseObject current = new ParseObject("CurrentEvent");
        current.put("Text", "Австралия: гонка в воскресенье");
        current.put("Event", event);
        current.saveInBackground();
        // Link 2 is saved after link 1, and the schedule is expected to list it first.
        for (String n : new String[] {"1", "2"}) {
            ParseObject link = new ParseObject("EventLinks");
            link.put("Title", "Ссылка " + n);
            link.put("Link", "http://www.f1news.ru/news/" + n + ".shtml");
            link.saveInBackground();
        }
    }

    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    @Test
    public void theScheduleShowsTheCurrentWeekend() throws Exception {
        currentEvent();
        final ActivityController<StartActivity> controller = startMainController();
        final StartActivity main = controller.get();
        openDrawer(main, 12);
        waitFor(() -> main.findViewById(R.id.gpf_title) != null && text(main, R.id.gpf_title).length() > 0);

        // The expected times go through the same parse and format in the default locale and time
        // zone, so the test passes in any zone. For example, in UTC "2015-03-13T01:30:00 +0000"
        // becomes 13/03/2015 01:30:00.
        SimpleDateFormat in = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss Z", Locale.getDefault());
        SimpleDateFormat out = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss", Locale.getDefault());
        assertEquals("Гран При Австралии", text(main, R.id.gpf_title));
        assertEquals("Гран При Австралии", main.getTitle().toString());
        assertEquals("Заезды 1: " + out.format(in.parse("2015-03-13T01:30:00 +0000")), text(main, R.id.gpf_practice1));
        assertEquals("Гонка: " + out.format(in.parse("2015-03-15T05:00:00 +0000")), text(main, R.id.gpf_race));
        // Distance and lap count share one line, with the distance first.
        assertEquals("Длина: 5.303 км, кругов: 58", text(main, R.id.gpf_distance));
        assertEquals("+22", text(main, R.id.gpf_weather_fri_temp_air));
        assertEquals("+35", text(main, R.id.gpf_weather_sun_temp_asp));
        assertEquals(View.VISIBLE, main.findViewById(R.id.gpf_times).getVisibility());

        LinearLayout links = (LinearLayout) main.findViewById(R.id.gpf_eventslist);
        // Four children are expected in the list built from the two saved links.
        assertEquals(4, links.getChildCount());
        TextView newest = (TextView) links.getChildAt(0);
        assertEquals("Ссылка 2", newest.getText().toString());
        // A link opens in HTMLActivity, with its URL passed in the url_string extra.
        newest.performClick();
        Intent open = shadowOf(main).getNextStartedActivity();
        assertEquals(HTMLActivity.class.getName(), open.getComponent().getClassName());
        assertEquals("http://www.f1news.ru/news/2.shtml", open.getStringExtra(HTMLActivity.url_string));

        // Tapping the circuit shows a dialog, which is dismissed before the screen is recreated.
        main.findViewById(R.id.gpf_circuit).performClick();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        ShadowDialog.getLatestDialog().dismiss();

        // a recreated screen draws from its saved weekend, with nothing left to load
        Parse.initialize(RuntimeEnvironment.getApplication(), "", "");
        // The title and the four link rows must come back after recreation.
        controller.recreate();
        final StartActivity again = controller.get();
        waitFor(() -> again.findViewById(R.id.gpf_title) != null);
        assertEquals("Гран При Австралии", text(again, R.id.gpf_title));
        assertEquals(4, ((LinearLayout) again.findViewById(R.id.gpf_eventslist)).getChildCount());
    }

    @Test
    public void withoutACurrentEventTheScheduleStaysEmpty() {
        final StartActivity main = startMain();
        openDrawer(main, 12);
        // The wait ends once the title view exists and no dialog is showing.
        waitFor(() -> main.findViewById(R.id.gpf_title) != null && !ShadowDialog.getLatestDialog().isShowing());
        assertEquals("", text(main, R.id.gpf_title));
        // With no current event, the whole session-times block is hidden.
        assertEquals(View.GONE, main.findViewById(R.id.gpf_times).getVisibility());
    }

    @Test
    public void aWeekendWithoutOneSessionIsNotShownHalfRead() throws Exception {
        currentEvent("Practice3");
        final StartActivity main = startMain();
        openDrawer(main, 12);
        waitFor(() -> main.findViewById(R.id.gpf_title) != null && !ShadowDialog.getLatestDialog().isShowing());
        // Without Practice3 even the title stays empty, so a weekend is shown whole or not at all.
        assertEquals("", text(main, R.id.gpf_title));
    }

    @Test
    @SuppressWarnings("unchecked")
    public void theStartLoaderBuildsTheCurrentGrandPrixButton() throws Exception {
        currentEvent();
        StartActivity main = startMain();
        // The loader with id 1 is cast through Object because the loader manager's type does not
        // carry GPStartButton.
        AsyncTaskLoader<GPStartButton> loader = (AsyncTaskLoader<GPStartButton>) (Object) main.getLoaderManager().getLoader(1);
        // loadInBackground is called directly on the test thread, which gives a result without
        // waiting for delivery.
        GPStartButton button = loader.loadInBackground();
        // The button's title is the CurrentEvent's Text, and its image is present because the
        // Event carries a flag.
        assertEquals("Австралия: гонка в воскресенье", button.title);
        assertNotNull(button.image);
    }
}
