/*
 * Stand-in for the Parse SDK's ConfigCallback (see Parse.java): called on the main thread.
 */
package com.parse;

public interface ConfigCallback {
    void done(ParseConfig config, ParseException e);
}
