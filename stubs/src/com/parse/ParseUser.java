/*
 * Stand-in for the Parse SDK's user (see Parse.java): users are stored objects of class "_User"
 * with the fields username, password and email. Signing up with a taken name and logging in with a
 * wrong name or password hand the callback a ParseException.
 */
package com.parse;

import java.util.List;

public class ParseUser extends ParseObject {
    static ParseUser current;

    public ParseUser() {
        super("_User");
    }

    public void setUsername(String username) {
        put("username", username);
    }

    public void setPassword(String password) {
        // Stored here as a plain field that queries read back, while the server never returns a
        // password.
        put("password", password);
    }

    public void setEmail(String email) {
        put("email", email);
    }

    public static ParseUser getCurrentUser() {
        return current;
    }

    /**
     * Only the username is checked here, while the server also refuses a taken email with
     * EMAIL_TAKEN.
     */
    public void signUpInBackground(final SignUpCallback callback) {
        ParseException error = null;
        synchronized (store) {
            try {
                if (!ParseQuery.getQuery("_User").whereEqualTo("username", getString("username")).find().isEmpty()) {
                    throw new ParseException(ParseException.USERNAME_TAKEN, "username taken");
                }
                save();
                current = this;
            } catch (ParseException e) {
                error = e;
            }
        }
        final ParseException e = error;
        Parse.post(new Runnable() {
            public void run() {
                callback.done(e);
            }
        });
    }

    public static void logInInBackground(String username, String password, final LogInCallback callback) {
        ParseUser user = null;
        ParseException error = null;
        try {
            List<ParseUser> users = ParseQuery.<ParseUser>getQuery("_User").whereEqualTo("username", username)
                    .whereEqualTo("password", password).find();
            if (users.isEmpty()) {
                throw new ParseException(ParseException.OBJECT_NOT_FOUND, "invalid login parameters");
            }
            user = users.get(0);
            current = user;
        } catch (ParseException e) {
            error = e;
        }
        final ParseUser u = user;
        final ParseException e = error;
        Parse.post(new Runnable() {
            public void run() {
                callback.done(u, e);
            }
        });
    }
}
