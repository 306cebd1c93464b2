/*
 * Sets up the app process: Crashlytics through Fabric first, then Parse with its application and
 * client keys. It then makes StartActivity the default push target and saves the installation in
 * the background. Parse must be ready before VideoFragment's loader queries it.
 */
package ru.f1n;

import android.app.Application;
import android.util.Log;

import com.crashlytics.android.Crashlytics;
import com.parse.Parse;
import com.parse.ParseInstallation;
import com.parse.PushService;

import io.fabric.sdk.android.Fabric;

public class f1nApplication extends Application {
	private final String TAG = "f1nApplication";

	@Override
	public void onCreate() {
		super.onCreate();
		
		//init Crashlytics
		Fabric.with(this, new Crashlytics());

		Log.d(TAG, "onCreate");

		//init Parse
		Parse.initialize(this, "YOUR_PARSE_APPLICATION_ID",
				"YOUR_PARSE_CLIENT_KEY");

		PushService.setDefaultPushCallback(this, StartActivity.class);
		ParseInstallation.getCurrentInstallation().saveInBackground();

	}

}
