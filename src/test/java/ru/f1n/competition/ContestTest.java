/*
 * Tests the contest flow. StartActivity's contest screen validates the form and either signs up or
 * logs in a Parse user, then opens CompetitionActivity. That screen lists the pilots, shows any
 * earlier vote from the Result class and submits it again. The helpers fill the form and drain the
 * main looper after each click, so callbacks posted by background Parse calls have run before
 * assertions read dialogs, toasts or the user table.
 */
package ru.f1n.competition;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.Spinner;

import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;

import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import ru.f1n.AppTestBase;
import ru.f1n.R;
import ru.f1n.StartActivity;

public class ContestTest extends AppTestBase {

    /**
     * Opens the contest entry, checks its title and types the three fields without submitting,
     * leaving the clicks to each test.
     */
    static StartActivity contest(String name, String password, String email) {
        StartActivity main = startMain();
        openDrawer(main, 19);
        assertEquals("Конкурс", main.getTitle().toString());
        ((EditText) main.findViewById(R.id.etUsername)).setText(name);
        ((EditText) main.findViewById(R.id.etPassword)).setText(password);
        ((EditText) main.findViewById(R.id.etEmail)).setText(email);
        return main;
    }

    static void click(StartActivity main, int button) {
        main.findViewById(button).performClick();
        // Without idling the main looper, results posted back from sign-up or login would not be
        // visible yet.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static List<ParseObject> users() throws ParseException {
        // "_User" is the Parse class holding ParseUser rows, so this lists every account created.
        return ParseQuery.getQuery("_User").find();
    }

    @Test
    public void signingUpOpensTheVoteAndChecksItsFields() throws Exception {
        // The password "abc" and an email without an at sign are both rejected. After the username
        // is blanked, the required-field error joins them. None of these clicks may store a user
        // or start an activity.
        StartActivity main = contest("Racer", "abc", "racer.example.org");
        click(main, R.id.btnCreateAccount);
        assertEquals(main.getString(R.string.error_invalid_password),
                ((EditText) main.findViewById(R.id.etPassword)).getError().toString());
        assertEquals(main.getString(R.string.error_invalid_email),
                ((EditText) main.findViewById(R.id.etEmail)).getError().toString());
        ((EditText) main.findViewById(R.id.etUsername)).setText("");
        click(main, R.id.btnCreateAccount);
        assertEquals(main.getString(R.string.error_field_required),
                ((EditText) main.findViewById(R.id.etUsername)).getError().toString());
        assertTrue(users().isEmpty());
        assertNull(shadowOf(main).getNextStartedActivity());

        ((EditText) main.findViewById(R.id.etUsername)).setText("Racer");
        ((EditText) main.findViewById(R.id.etPassword)).setText("abcd");
        ((EditText) main.findViewById(R.id.etEmail)).setText("racer@example.org");
        // A four-character password and a proper email pass, where the three-character "abc" above
        // did not.
        click(main, R.id.btnCreateAccount);
        assertEquals(CompetitionActivity.class.getName(),
                shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        // "Racer" is stored as "racer", so usernames are lowercased on sign-up.
        assertEquals("racer", users().get(0).getString("username"));

        // Repeating the same sign-up must show a duplicate-user toast and leave the single stored
        // user.
        click(main, R.id.btnCreateAccount);
        assertEquals("Пользователь с такими данными уже существует!", ShadowToast.getTextOfLatestToast());
        assertEquals(1, users().size());
    }

    @Test
    public void loggingInWithTheSavedNameOpensTheVote() throws Exception {
        ParseUser user = new ParseUser();
        user.setUsername("racer");
        user.setPassword("secret");
        user.save();
        // The saved user is "racer" while the form says "Racer", so login also matches the
        // lowercased name. A wrong password shows a dialog titled Вход and starts nothing.
        StartActivity main = contest("Racer", "wrong", "");
        click(main, R.id.btnLogin);
        assertEquals("Вход", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
        assertNull(shadowOf(main).getNextStartedActivity());

        ((EditText) main.findViewById(R.id.etPassword)).setText("secret");
        click(main, R.id.btnLogin);
        assertEquals(CompetitionActivity.class.getName(),
                shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        // A correct login makes the saved user the current ParseUser.
        assertEquals(user.getObjectId(), ParseUser.getCurrentUser().getObjectId());
    }

    @Test
    public void theVoteShowsThePilotsAndTheStoredChoiceAndSubmitsIt() throws Exception {
        String[] names = {"Хэмилтон", "Росберг", "Феттель", "Масса", "Райкконен", "Боттас"};
        // Pilots are saved in reverse order, Num 6 first. Хэмилтон (Num 1) coming first therefore
        // shows the list is ordered by Num, not by save order.
        for (int i = names.length - 1; i >= 0; i--) {
            ParseObject pilot = new ParseObject("Pilots");
            pilot.put("Num", i + 1);
            pilot.put("Name", names[i]);
            pilot.save();
        }
        ParseUser user = new ParseUser();
        user.setUsername("racer");
        user.setPassword("secret");
        user.signUpInBackground(e -> { });
        ParseObject vote = new ParseObject("Result");
        vote.put("User", user);
        vote.put("Place1", "Феттель");
        vote.save();

        CompetitionActivity activity = Robolectric.buildActivity(CompetitionActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        Spinner place1 = (Spinner) activity.findViewById(R.id.place1);
        Spinner bestlap = (Spinner) activity.findViewById(R.id.bestlap);
        assertEquals(6, place1.getAdapter().getCount());
        assertEquals("Хэмилтон", place1.getAdapter().getItem(0));
        // The Place1 value from the earlier Result row is preselected.
        assertEquals("Феттель", place1.getSelectedItem());
        // In Num order, index 5 is Боттас.
        bestlap.setSelection(5);

        activity.findViewById(R.id.btnSubmit).performClick();
        assertTrue(activity.isFinishing());
        List<ParseObject> results = ParseQuery.getQuery("Result").whereEqualTo("User", user).find();
        // Submitting updates the existing Result row instead of adding one. Place2 was never
        // touched, so it keeps the first pilot, Хэмилтон.
        assertEquals(1, results.size());
        assertEquals("Феттель", results.get(0).getString("Place1"));
        assertEquals("Хэмилтон", results.get(0).getString("Place2"));
        assertEquals("Боттас", results.get(0).getString("Bestlap"));
    }
}
