/*
 * Inflates the about layout, writes the installed package's versionName into the version line
 * through the version string resource, and wires the feedback button. Each tap on that button
 * starts FeedbackActivity from the hosting activity.
 */
package ru.f1n;

import android.app.Fragment;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * The app's name and version, and a button that opens FeedbackActivity.
 */
public class AboutFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.about, container, false);
        // If the package manager cannot find this package, the trace goes to the log and the
        // version line keeps the layout's own text. The feedback button is wired either way.
        try {
            String version = getActivity().getPackageManager()
                    .getPackageInfo(getActivity().getPackageName(), 0).versionName;
            ((TextView) v.findViewById(R.id.about_version)).setText(getString(R.string.version, version));
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        v.findViewById(R.id.about_feedback).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(getActivity(), FeedbackActivity.class));
            }
        });
        return v;
    }
}
