/*
 * Stand-in for the Parse SDK's LogInCallback (see Parse.java): called on the main thread.
 */
package com.parse;

public interface LogInCallback {
    void done(ParseUser user, ParseException e);
}
