/*
 * Shows a login form whose two fields are prefilled from the default shared preferences under the
 * keys "login" and "pass". On the connect button it writes the typed values back under those keys
 * and then starts F1LTActivity with the same two values as intent extras. The preferences are read
 * each time the view is created, so the fields show whatever the last connect stored.
 */
package ru.f1n;

import android.app.Fragment;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import ru.f1n.lt.F1LTActivity;

public class LiveTimingFragment extends Fragment {
    private SharedPreferences prefs;

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        getActivity().setTitle("Live timing");
        View v = inflater.inflate(R.layout.livetiming_start, container, false);
        prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        // Both fields are final so the click listener below can read their current text when the
        // button is pressed.
        final EditText LoginText = v.findViewById(R.id.Login);
        final EditText PassText = v.findViewById(R.id.Password);
        LoginText.setText(prefs.getString("login", ""));
        PassText.setText(prefs.getString("pass", ""));
        Button CB = v.findViewById(R.id.Connect_button);

        CB.setOnClickListener(
                new View.OnClickListener() {
                    public void onClick(View view) {
                        SharedPreferences.Editor e = prefs.edit();
                        e.putString("login", LoginText.getText().toString());
                        e.putString("pass", PassText.getText().toString());
                        e.commit(); // завершаем работу с редактором и сохраняем значения

                        // The extras are taken from the fields again, not from the preferences, so
                        // the activity receives exactly what is typed at the moment of the click.
                        Intent intent = new Intent(getActivity(), F1LTActivity.class);
                        intent.putExtra("login", LoginText.getText().toString());
                        intent.putExtra("pass", PassText.getText().toString());
                        startActivity(intent);

                    }
                });
        return v;
    }
}
