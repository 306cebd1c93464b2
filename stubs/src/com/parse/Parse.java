/*
 * Stand-in for the Parse SDK (package com.parse), whose backend can't be had and whose served
 * versions lack PushService.subscribe, unsubscribe and setDefaultPushCallback. An in-process store
 * in ParseObject does the backend's work for the life of the process; initialize starts it empty,
 * as a new process would. Callbacks run on the main thread.
 */
package com.parse;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class Parse {
    /**
     * Both keys are ignored here, while the SDK uses them to reach the server.
     */
    public static void initialize(Context context, String applicationId, String clientKey) {
        synchronized (ParseObject.store) {
            ParseObject.store.clear();
        }
        ParseUser.current = null;
        ParseInstallation.current = null;
    }

    static void post(Runnable callback) {
        new Handler(Looper.getMainLooper()).post(callback);
    }
}
