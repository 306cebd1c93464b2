/*
 * Drives StartActivity end to end under Robolectric. A gate activity either forwards to
 * StartActivity or, when there is no active network, shows its own dialog. StartActivity then
 * opens with a "what's new" dialog before it fills its news grid from the stubbed feeds. Each test
 * must act in order: start, dismiss or navigate, then poll with waitFor for work that finishes off
 * the test thread.
 */
package ru.f1n;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.widget.GridView;
import android.widget.TextView;

import java.util.Arrays;
import java.util.concurrent.atomic.AtomicReference;

import com.parse.ParseObject;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import stub.StubWeb;

public class StartTest extends AppTestBase {

    @Test
    public void startShowsWhatsNewThenNewsWithTheDrawer() {
        // Each stub feed carries one item, so the news grid is complete once it holds exactly two
        // entries.
        StubWeb.put(F1NEWS, rss(item("Первая", "http://www.f1news.ru/news/1.shtml", 5, null)));
        StubWeb.put(F1LIFE, rss(item("Вторая", "http://f1life.ru/news/2", 90, "http://f1life.ru/img.php?id=2&amp;w=100")));
        assertEquals(f1nApplication.class, RuntimeEnvironment.getApplication().getClass());

        FakeStartActivity gate = Robolectric.buildActivity(FakeStartActivity.class).setup().get();
        // The gate shows no news itself and must hand over to StartActivity. That same intent is
        // reused below, so the main screen starts with whatever extras the gate put on it.
        Intent next = shadowOf(gate).getNextStartedActivity();
        assertEquals(StartActivity.class.getName(), next.getComponent().getClassName());
        StartActivity main = Robolectric.buildActivity(StartActivity.class, next).setup().get();
        AlertDialog whatsNew = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Что нового", shadowOf(whatsNew).getTitle());
        whatsNew.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        // The grid is created and filled later, so both its existence and its count of 2 are
        // polled.
        waitFor(() -> main.findViewById(R.id.listViewNews) != null
                && ((GridView) main.findViewById(R.id.listViewNews)).getAdapter().getCount() == 2);
        GridView grid = (GridView) main.findViewById(R.id.listViewNews);
        assertEquals("Новости", main.getTitle().toString());
        assertEquals("Первая", ((TextView) grid.getAdapter().getView(0, null, grid).findViewById(R.id.news_list_title)).getText().toString());
        // This fixes the drawer's exact entries and their order; adding, renaming or moving an
        // entry fails the assertion.
        assertEquals(Arrays.asList("Новости", "Расписание", "Команды", "Личный зачет", "Командный зачет", "Wildsoft",
                "Конкурс", "Трансляции", "Текстовая трансляция", "Live timing", "Поддержка", "О приложении",
                "Настройки", "Форум", "Факты"), drawerNames(main));
    }

    @Test
    public void aCurrentEventWithoutItsFlagAndTheForumLeaveTheShownScreen() {
        ParseObject current = new ParseObject("CurrentEvent");
        current.put("Text", "Гран При Австралии");
        current.save();
        final AtomicReference<Throwable> crash = new AtomicReference<>();
        Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
        // Any uncaught exception on any thread, including background work on an event that has
        // only Text, is recorded instead of ending the run, so it can be asserted on at the end.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crash.set(e));
        ActivityController<StartActivity> controller = startMainController();
        StartActivity main = controller.get();
        openDrawer(main, 18);
        openDrawer(main, 33);
        // The forum entry launched its link once. After recreation the same intent must not be
        // started again, and the title must read Wildsoft.
        assertEquals("http://forum.racing-portal.example/", shadowOf(main).getNextStartedActivity().getDataString());

        controller.recreate();
        waitFor(() -> controller.get().findViewById(R.id.main_spinner) != null);
        assertNull(shadowOf(controller.get()).getNextStartedActivity());
        assertEquals("Wildsoft", controller.get().getTitle().toString());
        // The handler is restored before the assertion, so later tests get the original handler
        // even if a crash was recorded.
        Thread.setDefaultUncaughtExceptionHandler(before);
        assertNull(crash.get());
    }

    @Test
    public void withoutNetworkTheGateShowsItsDialog() {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network is how the connectivity shadow reports being offline; the gate
        // must then start nothing.
        shadowOf(cm).setActiveNetworkInfo(null);
        FakeStartActivity gate = Robolectric.buildActivity(FakeStartActivity.class).setup().get();
        assertNull(shadowOf(gate).getNextStartedActivity());
        assertEquals("Нет сети", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
    }
}
