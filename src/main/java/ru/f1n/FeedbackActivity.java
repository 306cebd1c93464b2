/*
 * Collects a name, a contact and a message, and sends them as one "Feedback" record through the
 * Parse SDK. The send button builds the record from the three text fields, starts a background
 * save, shows a centred toast and closes the screen without waiting for the save to finish. The
 * toolbar arrow and the home menu item both just finish the activity.
 */
package ru.f1n;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.parse.ParseObject;

public class FeedbackActivity extends AppCompatActivity {
    private Toolbar actionbar;
    private EditText NameText;
    private EditText Contact;
    private EditText Text;
    /**
     * Holds the activity so the anonymous click listener can build its toast with it.
     */
    private Context context;

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        context = this;

        setContentView(R.layout.feedback);

        //ActionBar
        actionbar = (Toolbar) findViewById(R.id.toolbar);
        // If the layout has no toolbar, navigation setup is skipped and only the form works.
        if (actionbar != null) {
            actionbar.setNavigationIcon(R.drawable.ic_arrow_left_white_24dp);
            actionbar.setTitle(R.string.feedback);
            actionbar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finish();
                }
            });
        }

        NameText = (EditText) findViewById(R.id.feedback_Name);
        Contact = (EditText) findViewById(R.id.feedback_Contact);
        Text = (EditText) findViewById(R.id.feedback_Text);

        Button CB = (Button) findViewById(R.id.feedback_Send);
        CB.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Empty fields are sent as empty strings, because each field's text is put exactly
                // as getText().toString() returns it.
                ParseObject feedback = new ParseObject("Feedback");

                feedback.put("Name", NameText.getText().toString());
                feedback.put("Contact", Contact.getText().toString());
                feedback.put("Text", Text.getText().toString());

                // saveInBackground returns at once, so the toast and finish below run whether or
                // not the save later succeeds.
                feedback.saveInBackground();

                Toast toast = Toast.makeText(context, "Сообщение отправлено!", Toast.LENGTH_LONG);
                toast.setGravity(Gravity.CENTER, 0, 0);
                toast.show();

                finish();
            }
        });

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the home item is handled here; every other item goes to the default handling.
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }
}
