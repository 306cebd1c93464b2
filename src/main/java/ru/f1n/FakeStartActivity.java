/*
 * Acts as an entry screen that checks network connectivity, then either launches StartActivity or
 * shows a blocking alert. On each resume it reads the shared feed singleton and closes itself once
 * that list holds items, so coming back here after news has loaded ends this screen. With no
 * network, the alert's OK button closes the screen only while the feed is still empty.
 */
package ru.f1n;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import java.util.List;

public class FakeStartActivity extends Activity {
    private final String TAG = "fsa";
    private ConnectionDetector cd;
    /**
     * Filled in onResume from the feed singleton; the dialog's OK handler reads it later.
     */
    public List<RSSItem> currentitems;
    private RSSFeed feed = null;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(TAG, "onCreate");
        setContentView(R.layout.start);

        //Проверка на сеть
        cd = new ConnectionDetector(this);
        boolean isInternetPresent = cd.isConnectingToInternet();
        if (!isInternetPresent) {
            showAlertDialog(FakeStartActivity.this, "Нет сети",
                    "Нет подключения к интернет.", false);
        } else {
            Intent intent = new Intent(this, StartActivity.class);
            startActivity(intent);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.d(TAG, "onResume");

        feed = RSSFeed.getInstance();
        currentitems = feed.getFeed();

        // onResume also runs right after onCreate, so a feed already filled by an earlier screen
        // finishes this one at once, even while StartActivity is being launched.
        if (!currentitems.isEmpty()) {
            finish();
        }
    }

    public void showAlertDialog(Context context, String title, String message, Boolean status) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
                // setCancelable(false) leaves OK as the only way to close the dialog, and pressing
                // it with a non-empty feed keeps the screen open.
                builder.setTitle(title)
                .setMessage(message)
                .setCancelable(false)
                .setPositiveButton("ОК", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                // Без загруженных новостей дальше не идем.
                                if (currentitems.isEmpty()) finish();
                            }
                        });
                AlertDialog alert = builder.create();
                alert.show();
    }
}
