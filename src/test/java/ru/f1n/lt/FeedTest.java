package ru.f1n.lt;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import ru.f1n.AppTestBase;
import ru.f1n.R;
import stub.LtFeed;

public class FeedTest extends AppTestBase {
    static final int KEY = 0x2A5B3C4D;

    /** Points the app at a stand-in feed of one event whose key frame and stream are given. */
    static LtFeed serve(LtFeed.Packets keyFrame, LtFeed.Packets stream) throws Exception {
        return serve(KEY, keyFrame, stream);
    }

    static LtFeed serve(int key, LtFeed.Packets keyFrame, LtFeed.Packets stream) throws Exception {
        LtFeed feed = new LtFeed("fan@example.org", "pit-lane", "7045", key, keyFrame.bytes(), stream.bytes());
        NetworkSettings settings = NetworkSettings.getInstance();
        settings.httpHost = feed.httpHost();
        settings.httpLoginUrl = feed.httpHost() + "/reg/login?";
        settings.socketHost = "127.0.0.1";
        settings.socketPort = feed.socketPort();
        return feed;
    }

    static LtFeed.Packets event(int type) {
        return new LtFeed.Packets(KEY).shortPacket(0, 1, type, "\u00017045", false).restart();
    }

    static LtFeed.Packets car(LtFeed.Packets p, int car, int pos, String name) {
        return p.special(car, 0, pos).shortPacket(car, 1, 0, String.valueOf(pos), true)
                .shortPacket(car, 3, 1, name, true);
    }

    static F1LTActivity open(String password) {
        return openController(password).get();
    }

    static ActivityController<F1LTActivity> openController(String password) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), F1LTActivity.class)
                .putExtra("login", "fan@example.org").putExtra("pass", password);
        return Robolectric.buildActivity(F1LTActivity.class, intent).setup();
    }

    static void waitForErrorDialog() {
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals("Не могу подключиться к серверу!",
                org.robolectric.Shadows.shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    @Test
    public void aRaceShowsPositionsNamesTimesAndTheTrackStatus() throws Exception {
        LtFeed.Packets keyFrame = event(1);
        car(keyFrame, 2, 2, "N. Rosberg").shortPacket(2, 6, 1, "1:30.500", true).shortPacket(2, 5, 1, "0.377", true);
        car(keyFrame, 1, 1, "L. Hamilton").shortPacket(1, 6, 1, "1:30.123", true);
        keyFrame.shortPacket(0, 11, 1, "1", true);
        LtFeed.Packets stream = new LtFeed.Packets(KEY).shortPacket(0, 2, 0, "\u0005\u0000", false).restart()
                .shortPacket(1, 7, 3, "28.1", true).shortPacket(0, 11, 1, "2", true);
        serve(keyFrame, stream);

        final F1LTActivity activity = open("pit-lane");
        final ListView list = (ListView) activity.findViewById(R.id.LiveTimingList);
        waitFor(() -> list.getAdapter().getCount() == 20 && cell(list, 0, R.id.position_list_s1).equals("28.1"));
        assertEquals("1", cell(list, 0, R.id.position_list_pos));
        assertEquals("HAM", cell(list, 0, R.id.position_list_pilot));
        assertEquals("1:30.123", cell(list, 0, R.id.position_list_lap));
        assertEquals("2", cell(list, 1, R.id.position_list_pos));
        assertEquals("ROS", cell(list, 1, R.id.position_list_pilot));
        assertEquals("1:30.500", cell(list, 1, R.id.position_list_lap));
        assertEquals("0.377", cell(list, 1, R.id.position_list_gap));
        assertEquals(activity.getResources().getColor(R.color.yellow),
                ((ColorDrawable) activity.findViewById(R.id.track_status).getBackground()).getColor());
    }

    @Test
    public void qualifyingShowsEachDriversTimeAndGap() throws Exception {
        LtFeed.Packets keyFrame = event(3);
        car(keyFrame, 1, 1, "L. Hamilton").shortPacket(1, 4, 1, "1:26.327", true);
        car(keyFrame, 2, 2, "N. Rosberg").shortPacket(2, 4, 1, "1:26.921", true);
        serve(keyFrame, new LtFeed.Packets(KEY).shortPacket(0, 2, 0, "\u0006\u0000", false));

        final F1LTActivity activity = open("pit-lane");
        final ListView list = (ListView) activity.findViewById(R.id.LiveTimingList);
        waitFor(() -> list.getAdapter().getCount() == 20 && cell(list, 1, R.id.position_list_pilot).equals("ROS"));
        assertEquals("HAM", cell(list, 0, R.id.position_list_pilot));
        assertEquals("1:26.327", cell(list, 0, R.id.position_list_lap));
        assertEquals("1:26.921", cell(list, 1, R.id.position_list_lap));
        assertEquals("0.594", cell(list, 1, R.id.position_list_gap));
        assertEquals(activity.getResources().getColor(R.color.green),
                ((ColorDrawable) activity.findViewById(R.id.track_status).getBackground()).getColor());
    }

    @Test
    public void aWrongPasswordShowsTheDialog() throws Exception {
        serve(event(1), new LtFeed.Packets(KEY));
        open("wrong");
        waitForErrorDialog();
    }

    @Test
    public void theKeyIsReadWithItsLineEndAndAMissingKeyIsReported() throws Exception {
        int other = 0x1C2D3E4F;
        LtFeed.Packets keyFrame = new LtFeed.Packets(other).shortPacket(0, 1, 1, "\u00017045", false).restart();
        car(keyFrame, 1, 1, "L. Hamilton");
        serve(other, keyFrame, new LtFeed.Packets(other)).keyEnd = "\r\n";
        F1LTActivity activity = open("pit-lane");
        final ListView list = (ListView) activity.findViewById(R.id.LiveTimingList);
        waitFor(() -> list.getAdapter().getCount() == 20 && cell(list, 0, R.id.position_list_pilot).equals("HAM"));

        // the key server knows no event 7046
        serve(new LtFeed.Packets(KEY).shortPacket(0, 1, 1, "\u00017046", false).restart(), new LtFeed.Packets(KEY));
        open("pit-lane");
        waitForErrorDialog();
    }

    @Test
    public void aKeyFrameThatCannotBeFetchedIsReported() throws Exception {
        serve(event(1), new LtFeed.Packets(KEY));
        java.net.ServerSocket closed = new java.net.ServerSocket(0);
        NetworkSettings.getInstance().httpHost = "http://127.0.0.1:" + closed.getLocalPort();
        closed.close();
        open("pit-lane");
        waitForErrorDialog();
    }

    @Test
    public void theFeedEndsWithItsScreen() throws Exception {
        final LtFeed feed = serve(event(1), new LtFeed.Packets(KEY));
        ActivityController<F1LTActivity> controller = openController("pit-lane");
        waitFor(() -> feed.open.get() == 1);
        controller.recreate();
        waitFor(() -> feed.connections.get() == 2 && feed.open.get() == 1);
        controller.pause().stop().destroy();
        waitFor(() -> feed.open.get() == 0);
    }
}
