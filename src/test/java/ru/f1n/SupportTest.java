/*
 * Covers StartActivity's secondary drawer screens: about and feedback, the quotes list, the
 * preferences that drive the Parse push channel, and the forum link. Each test starts the main
 * activity and selects a drawer entry by index through openDrawer. It then checks the result
 * through views, started intents, toasts or rows stored in Parse. The push test relies on the
 * installation's "channels" list persisting across activity instances within one test.
 */
package ru.f1n;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.preference.CheckBoxPreference;
import android.preference.PreferenceFragment;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.parse.ParseInstallation;
import com.parse.ParseObject;
import com.parse.ParseQuery;

import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

public class SupportTest extends AppTestBase {

    @Test
    public void aboutOpensFeedbackWhichStoresTheMessage() throws Exception {
        StartActivity main = startMain();
        openDrawer(main, 31);
        assertEquals("О приложении", main.getTitle().toString());
        assertEquals("Версия 1.0", ((TextView) main.findViewById(R.id.about_version)).getText().toString());
        main.findViewById(R.id.about_feedback).performClick();
        // Pressing feedback starts FeedbackActivity by intent, and the activity is then built from
        // that same intent.
        Intent open = shadowOf(main).getNextStartedActivity();
        assertEquals(FeedbackActivity.class.getName(), open.getComponent().getClassName());

        FeedbackActivity feedback = Robolectric.buildActivity(FeedbackActivity.class, open).setup().get();
        ((EditText) feedback.findViewById(R.id.feedback_Name)).setText("Иван");
        ((EditText) feedback.findViewById(R.id.feedback_Contact)).setText("ivan@example.org");
        ((EditText) feedback.findViewById(R.id.feedback_Text)).setText("Спасибо");
        feedback.findViewById(R.id.feedback_Send).performClick();

        // Sending must create exactly one Feedback row holding the three typed values, confirm
        // with a toast and close the form.
        List<ParseObject> sent = ParseQuery.getQuery("Feedback").find();
        assertEquals(1, sent.size());
        assertEquals("Иван", sent.get(0).getString("Name"));
        assertEquals("ivan@example.org", sent.get(0).getString("Contact"));
        assertEquals("Спасибо", sent.get(0).getString("Text"));
        assertEquals("Сообщение отправлено!", ShadowToast.getTextOfLatestToast());
        assertTrue(feedback.isFinishing());
    }

    @Test
    public void factsListEveryQuote() {
        final StartActivity main = startMain();
        openDrawer(main, 34);
        ListView list = (ListView) main.findViewById(R.id.quote_list);
        String[] quotes = main.getResources().getStringArray(R.array.string_array_quote);
        assertEquals(quotes.length, list.getAdapter().getCount());
        TextView last = (TextView) list.getAdapter().getView(quotes.length - 1, null, list);
        // Rows show each quote after its HTML markup is rendered to plain text, so the expected
        // string goes through Html.fromHtml too.
        assertEquals(android.text.Html.fromHtml(quotes[quotes.length - 1]).toString(), last.getText().toString());
    }

    @SuppressWarnings("unchecked")
    static List<String> channels() {
        // The installation returns the list untyped, hence the unchecked cast.
        return (List<String>) ParseInstallation.getCurrentInstallation().get("channels");
    }

    @Test
    public void preferencesDecideThePushSubscription() {
        ActivityController<StartActivity> controller = startMainController();
        StartActivity main = controller.get();
        // A fresh start subscribes to the single channel ch_f1n, and both checkboxes default to
        // checked.
        assertEquals(List.of("ch_f1n"), channels());
        openDrawer(main, 32);
        PreferenceFragment prefs = (PreferenceFragment) main.getFragmentManager().findFragmentByTag("preferences");
        CheckBoxPreference subscribe = (CheckBoxPreference) prefs.findPreference("subscribe");
        assertTrue(subscribe.isChecked());
        assertTrue(((CheckBoxPreference) prefs.findPreference("img")).isChecked());

        subscribe.setChecked(false);
        // Opening another entry lets the unchecked preference take effect before the channels are
        // read again.
        openDrawer(main, 11);
        assertTrue(channels().isEmpty());

        // StartActivity applies the stored value when it starts again
        ParseInstallation.getCurrentInstallation().put("channels", new java.util.ArrayList<>(List.of("ch_f1n")));
        // The first activity is destroyed so that only the new one can change the channels.
        controller.pause().stop().destroy();
        Robolectric.buildActivity(StartActivity.class).setup();
        assertFalse(channels().contains("ch_f1n"));
    }

    @Test
    public void theForumOpensItsLinkOrItsToast() {
        StartActivity main = startMain();
        openDrawer(main, 33);
        Intent forum = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, forum.getAction());
        assertEquals("http://forum.racing-portal.example/", forum.getDataString());

        // With activity checking on, Robolectric throws when no activity resolves an intent. The
        // same forum click therefore takes its failure path and shows a toast.
        shadowOf(main.getApplication()).checkActivities(true);
        openDrawer(main, 33);
        assertEquals("Не могу отрыть ссылку!", ShadowToast.getTextOfLatestToast());
    }
}
