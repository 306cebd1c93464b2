/*
 * Stand-in for the Parse SDK's config (see Parse.java). The config parameters are the fields of the
 * first stored object of the reserved class "_Config": a test or a run sets them with
 * new ParseObject("_Config"), put(name, value) and save.
 */
package com.parse;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ParseConfig {
    private final Map<String, Object> params;

    private ParseConfig(Map<String, Object> params) {
        this.params = params;
    }

    public static void getInBackground(final ConfigCallback callback) {
        Map<String, Object> params = new HashMap<>();
        try {
            List<ParseObject> configs = ParseQuery.getQuery("_Config").find();
            if (!configs.isEmpty()) {
                params = configs.get(0).data;
            }
        } catch (ParseException ignored) {
        }
        final ParseConfig config = new ParseConfig(params);
        Parse.post(new Runnable() {
            public void run() {
                callback.done(config, null);
            }
        });
    }

    public String getString(String key) {
        Object value = params.get(key);
        return value instanceof String ? (String) value : null;
    }
}
