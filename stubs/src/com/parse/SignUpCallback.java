/*
 * Stand-in for the Parse SDK's SignUpCallback (see Parse.java): called on the main thread.
 */
package com.parse;

public interface SignUpCallback {
    void done(ParseException e);
}
