/*
 * Stand-in for the Parse SDK's installation (see Parse.java): this device's stored object of class
 * "_Installation", whose field "channels" holds the push channels it is subscribed to.
 */
package com.parse;

import java.util.ArrayList;

public class ParseInstallation extends ParseObject {
    static ParseInstallation current;

    ParseInstallation() {
        super("_Installation");
    }

    /**
     * Kept only in memory here, while the SDK keeps it on disk across starts.
     */
    public static ParseInstallation getCurrentInstallation() {
        if (current == null) {
            current = new ParseInstallation();
            current.put("channels", new ArrayList<String>());
        }
        return current;
    }
}
