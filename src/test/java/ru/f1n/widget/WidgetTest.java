/*
 * Checks the home-screen widget. Before any news its star action opens the start activity. An
 * update loads the news feed and shows the first item's title, age and picture, and the update
 * action reloads it. A tap on the shown news sends a broadcast that opens the item's page.
 */
package ru.f1n.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import ru.f1n.AppTestBase;
import ru.f1n.FakeStartActivity;
import ru.f1n.HTMLActivity;
import ru.f1n.R;
import stub.StubWeb;

public class WidgetTest extends AppTestBase {
    /** What the widget's views show, as the home screen would apply them. */
    static String text(Widget widget, int id) {
        return ((TextView) widget.remoteViews.apply(RuntimeEnvironment.getApplication(), null).findViewById(id))
                .getText().toString();
    }

    static final String PICTURE = "http://www.f1news.ru/img/a.png";

    @Test
    public void anUpdateShowsTheFirstItemAndATapOpensIt() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The picture URL serves the bytes of a drawable file from the project, so the widget gets
        // a decodable image.
        StubWeb.put(PICTURE, Files.readAllBytes(Paths.get("src/main/res/drawable/aus.png")));
        StubWeb.put(F1NEWS, rss(item("Первая", "http://www.f1news.ru/news/1.shtml", 5, PICTURE),
                item("Вторая", "http://www.f1news.ru/news/2.shtml", 50, null)));

        // before any news, a tap opens the app
        new Widget().onReceive(app, new Intent(Widget.STAR_BTN_ACTION));
        assertEquals(FakeStartActivity.class.getName(),
                shadowOf(app).getNextStartedActivity().getComponent().getClassName());

        // One widget id is enough, since the texts are read back from this same instance's
        // remoteViews.
        final Widget widget = new Widget();
        widget.onUpdate(app, AppWidgetManager.getInstance(app), new int[] {1});
        waitFor(() -> "Первая".equals(text(widget, R.id.widget_text)));
        View shown = widget.remoteViews.apply(app, null);
        // The item made with 5 shows as five minutes ago.
        assertEquals("5 мин. назад", ((TextView) shown.findViewById(R.id.widget_date)).getText().toString());
        assertNotNull(((ImageView) shown.findViewById(R.id.widget_img)).getDrawable());

        StubWeb.put(F1NEWS, rss(item("Новая", "http://www.f1news.ru/news/3.shtml", 1, null)));
        widget.onReceive(app, new Intent(Widget.UPDATE_BTN_ACTION));
        waitFor(() -> "Новая".equals(text(widget, R.id.widget_text)));

        // the refreshed views keep their handlers: a tap on the news text sends the open-news broadcast
        widget.remoteViews.apply(app, new FrameLayout(app)).findViewById(R.id.widget_news).performClick();
        Intent tap = shadowOf(app).getBroadcastIntents().get(0);
        // The broadcast goes to a new Widget rather than the updated one, and it still opens the
        // newest item's link.
        new Widget().onReceive(app, tap);
        Intent open = shadowOf(app).getNextStartedActivity();
        assertEquals(HTMLActivity.class.getName(), open.getComponent().getClassName());
        assertEquals("http://www.f1news.ru/news/3.shtml", open.getStringExtra(HTMLActivity.url_string));
    }
}
