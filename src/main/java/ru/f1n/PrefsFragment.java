/*
 * Shows the preferences screen and, each time it stops, applies the "subscribe" setting (default
 * true) to push notifications. It subscribes to or leaves the ch_f1n channel and then saves the
 * current installation.
 */
package ru.f1n;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.util.Log;

import com.parse.ParseInstallation;
import com.parse.PushService;

@SuppressWarnings("deprecation")
public class PrefsFragment extends PreferenceFragment {
	private final String TAG = "PrefsFragment";

	@Override
	public void onStop() {
		super.onStop();

		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(getActivity());
		boolean subs = prefs.getBoolean("subscribe", true);
		
		registerSubscribe(subs);
	}
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.preferences);
		
	}
	public void registerSubscribe(boolean subs){		
		Log.d(TAG, "Send parse subscribe - " + String.valueOf(subs));
		ParseInstallation pi = ParseInstallation.getCurrentInstallation();
		if (subs) {
			PushService.subscribe(getActivity(), "ch_f1n",
					FakeStartActivity.class);
		} else {
			PushService.unsubscribe(getActivity(), "ch_f1n");
		}		
		// saveEventually queues the save and retries later, so no connection is needed when the
		// screen stops.
		pi.saveEventually();
	}

}
