/*
 * Stand-in for the Parse SDK's push service (see Parse.java). Push is a server that commands
 * devices, so no push is ever delivered: subscribe and unsubscribe keep the current installation's
 * channels, and the activities that a push would open are only kept.
 */
package com.parse;

import android.app.Activity;
import android.content.Context;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PushService {
    static Class<? extends Activity> defaultPushCallback;
    static final Map<String, Class<? extends Activity>> channelCallbacks = new HashMap<>();

    public static void setDefaultPushCallback(Context context, Class<? extends Activity> cls) {
        defaultPushCallback = cls;
    }

    @SuppressWarnings("unchecked")
    public static void subscribe(Context context, String channel, Class<? extends Activity> cls) {
        List<String> channels = (List<String>) ParseInstallation.getCurrentInstallation().get("channels");
        if (!channels.contains(channel)) {
            channels.add(channel);
        }
        channelCallbacks.put(channel, cls);
    }

    @SuppressWarnings("unchecked")
    public static void unsubscribe(Context context, String channel) {
        ((List<String>) ParseInstallation.getCurrentInstallation().get("channels")).remove(channel);
        channelCallbacks.remove(channel);
    }
}
