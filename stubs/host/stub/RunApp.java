/*
 * Host stand-in for a start by hand (the README's start command): runs the app under Robolectric
 * from its launcher FakeStartActivity as the host would, following its intent to StartActivity,
 * with the stand-in web server serving the sample files in stubs/samples, and prints what the first
 * screens show: the what's-new dialog, the title, the drawer's entries, the news and the first
 * article.
 */
package stub;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.GridView;
import android.widget.TextView;

import java.nio.file.Files;
import java.nio.file.Paths;

import com.parse.ParseFile;
import com.parse.ParseObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import ru.f1n.AppTestBase;
import ru.f1n.FakeStartActivity;
import ru.f1n.HTMLPagerActivity;
import ru.f1n.PageTest;
import ru.f1n.R;
import ru.f1n.StartActivity;

@RunWith(RobolectricTestRunner.class)
public class RunApp {

    static byte[] sample(String name) throws Exception {
        return Files.readAllBytes(Paths.get("stubs/samples", name));
    }

    @Test
    public void start() throws Exception {
        StubWeb.start();
        StubWeb.put("http://www.f1news.ru/export/news.xml", sample("f1news.xml"));
        StubWeb.put("http://f1life.ru/system/services/rss.php?service=News&site=1", sample("f1life.xml"));
        StubWeb.put("http://www.f1news.ru/news/f1-101.shtml", sample("page.html"));
        StubWeb.put("http://www.f1news.ru/img/101.png", Files.readAllBytes(Paths.get("src/main/res/drawable/gbr.png")));

        // the backend's current Grand Prix, which StartActivity's loader reads
        ParseObject event = new ParseObject("Event");
        event.put("Flag", new ParseFile(Files.readAllBytes(Paths.get("src/main/res/drawable/aus.png"))));
        ParseObject current = new ParseObject("CurrentEvent");
        current.put("Text", "Гран При Австралии");
        current.put("Event", event);
        current.save();

        FakeStartActivity gate = Robolectric.buildActivity(FakeStartActivity.class).setup().get();
        Intent next = shadowOf(gate).getNextStartedActivity();
        System.out.println("FakeStartActivity starts " + next.getComponent().getClassName());
        final StartActivity main = Robolectric.buildActivity(StartActivity.class, next).setup().get();
        AlertDialog whatsNew = ShadowAlertDialog.getLatestAlertDialog();
        System.out.println("Dialog: " + shadowOf(whatsNew).getTitle() + " - " + shadowOf(whatsNew).getMessage());
        whatsNew.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppTestBase.waitFor(() -> main.findViewById(R.id.listViewNews) != null
                && ((GridView) main.findViewById(R.id.listViewNews)).getAdapter().getCount() == 3);

        System.out.println("Title: " + main.getTitle());
        System.out.println("Drawer: " + String.join(" | ", AppTestBase.drawerNames(main)));
        GridView grid = (GridView) main.findViewById(R.id.listViewNews);
        System.out.println("News:");
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            android.view.View row = grid.getAdapter().getView(i, null, grid);
            System.out.println("  " + ((TextView) row.findViewById(R.id.news_list_title)).getText()
                    + " (" + ((TextView) row.findViewById(R.id.news_list_date)).getText() + ")");
        }

        grid.performItemClick(grid.getAdapter().getView(1, null, grid), 1, 1);
        final HTMLPagerActivity pager = Robolectric.buildActivity(HTMLPagerActivity.class,
                shadowOf(main).getNextStartedActivity()).setup().get();
        AppTestBase.waitFor(() -> PageTest.shown(PageTest.web(pager, 0)) != null);
        String article = PageTest.shown(PageTest.web(pager, 0));
        System.out.println("Article: " + org.jsoup.Jsoup.parse(article).body().text());
    }
}
