/*
 * Opens result tables from the schedule screen. tap() brings up the schedule with its first round
 * current, optionally rebuilds the start activity from parcelled state, then clicks a line. It
 * builds the ResultsActivity that the click started. The JSON bodies stand for the round's
 * qualifying and race results. row() reads five text columns of a list row so that a whole row can
 * be compared as one string.
 */
package ru.f1n.results;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.os.Looper;
import android.os.Parcel;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import ru.f1n.AppTestBase;
import ru.f1n.R;
import ru.f1n.StartActivity;
import ru.f1n.gp.ScheduleTest;
import stub.StubWeb;

public class ResultsTest extends AppTestBase {
    static final String QUALI = "http://ergast.com/api/f1/current/1/qualifying.json";
    static final String RACE = "http://ergast.com/api/f1/current/1/results.json";

    /**
     * Opens the schedule from the drawer with the first round as the current event, recreated
     * first when asked, taps one of its lines and starts the screen that the tap asks for.
     */
    static ActivityController<ResultsActivity> tap(int line, boolean recreated) throws Exception {
        ScheduleTest.currentEvent();
        ActivityController<StartActivity> first = startMainController();
        final StartActivity shown = first.get();
        // Drawer item 12 is the schedule. The wait until its title has text ensures the event is
        // shown before any line is clicked.
        openDrawer(shown, 12);
        waitFor(() -> shown.findViewById(R.id.gpf_title) != null
                && ((TextView) shown.findViewById(R.id.gpf_title)).getText().length() > 0);
        StartActivity main = shown;
        if (recreated) {
            // its state goes through a Parcel, as when the system ends the app's process and starts it again
            Bundle saved = new Bundle();
            // Saving, writing to a Parcel and reading it back mean that only state which survives
            // parcelling reaches the new activity, built with the same intent.
            first.saveInstanceState(saved);
            Parcel parcel = Parcel.obtain();
            saved.writeToParcel(parcel, 0);
            parcel.setDataPosition(0);
            main = Robolectric.buildActivity(StartActivity.class, shown.getIntent())
                    .setup(parcel.readBundle(StartActivity.class.getClassLoader())).get();
            // Runs the restored activity's posted main-thread work before its line is clicked.
            shadowOf(Looper.getMainLooper()).idle();
        }
        main.findViewById(line).performClick();
        // The results screen is built from nothing but the intent the click started, so that
        // intent's extras have to say which table to load.
        final ActivityController<ResultsActivity> controller = Robolectric.buildActivity(ResultsActivity.class,
                shadowOf(main).getNextStartedActivity()).setup();
        // An adapter is set once loading ends, also when the body could not be read.
        waitFor(() -> list(controller.get()).getAdapter() != null);
        return controller;
    }

    static ListView list(ResultsActivity activity) {
        return (ListView) activity.findViewById(R.id.lwi_listView);
    }

    /** The texts of a row of the list, the header being row 0. */
    static String row(ResultsActivity activity, int position) {
        ListView list = list(activity);
        android.view.View v = list.getAdapter().getView(position, null, list);
        StringBuilder s = new StringBuilder();
        for (int id : new int[] {R.id.results_num, R.id.results_name, R.id.results1, R.id.results2, R.id.results3})
            s.append(((TextView) v.findViewById(id)).getText()).append('|');
        return s.toString();
    }

    @Test
    public void theQualifyingLineOfARestoredScheduleShowsThreeSessionsUnderTheirHeader() throws Exception {
        StubWeb.put(QUALI, "{\"MRData\":{\"RaceTable\":{\"Races\":[{\"QualifyingResults\":["
                + "{\"position\":\"1\",\"Driver\":{\"code\":\"HAM\"},\"Q1\":\"1:28.586\",\"Q2\":\"1:26.894\",\"Q3\":\"1:26.327\"},"
                + "{\"position\":\"2\",\"Driver\":{\"code\":\"ROS\"},\"Q1\":\"1:28.906\",\"Q2\":\"1:27.097\",\"Q3\":\"1:26.921\"}]}]}}}");
        ActivityController<ResultsActivity> controller = tap(R.id.gpf_qual, true);
        ResultsActivity activity = controller.get();
        // Two results plus the header row give three.
        assertEquals(3, list(activity).getAdapter().getCount());
        assertEquals("||Q1|Q2|Q3|", row(activity, 0));
        assertEquals("1|HAM|1:28.586|1:26.894|1:26.327|", row(activity, 1));

        // a recreated screen shows its saved list without loading again
        StubWeb.remove(QUALI);
        // With the body removed and the request count taken, a reload would show either as a
        // failed list or as a higher count.
        int asked = StubWeb.asked.size();
        controller.recreate();
        assertEquals("2|ROS|1:28.906|1:27.097|1:26.921|", row(controller.get(), 2));
        assertEquals(asked, StubWeb.asked.size());
    }

    @Test
    public void theRaceLineShowsGridTimeAndStatusUnderTheRoundsFlag() throws Exception {
        StubWeb.put(RACE, "{\"MRData\":{\"RaceTable\":{\"Races\":[{\"Results\":["
                + "{\"position\":\"1\",\"grid\":\"1\",\"Driver\":{\"code\":\"HAM\"},\"Time\":{\"time\":\"1:31:54.067\"},\"status\":\"Finished\"},"
                + "{\"position\":\"2\",\"grid\":\"4\",\"Driver\":{\"code\":\"MAS\"},\"status\":\"+1 Lap\"}]}]}}}");
        ResultsActivity activity = tap(R.id.gpf_race, false).get();
        assertEquals("Гран При Австралии", ((android.support.v7.widget.Toolbar) activity.findViewById(R.id.toolbar)).getTitle().toString());
        assertEquals(R.drawable.aus, shadowOf(((ImageView) activity.findViewById(R.id.lwi_imageView)).getDrawable())
                .getCreatedFromResId());
        // The second driver has no Time object, so that column is empty in its row.
        assertEquals("||Grid|Time|Status|", row(activity, 0));
        assertEquals("1|HAM|1|1:31:54.067|Finished|", row(activity, 1));
        assertEquals("2|MAS|4||+1 Lap|", row(activity, 2));
    }

    @Test
    public void aBodyThatCannotBeReadGivesAnEmptyList() throws Exception {
        StubWeb.put(RACE, "<html>нет данных</html>");
        ResultsActivity activity = tap(R.id.gpf_race, false).get();
        // Only the header row remains when the body is not JSON.
        assertEquals(1, list(activity).getAdapter().getCount());
    }
}
