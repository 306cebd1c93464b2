/*
 * Stand-in for the Parse SDK's object (see Parse.java). The in-process store keeps a copy of each
 * saved object by class: the first save gives an object its id and createdAt, a later save replaces
 * the stored copy. A field that holds another ParseObject is stored as a pointer (saving an unsaved
 * one first); a query brings it back whole when it includes that key, and as an object that holds
 * only its id otherwise.
 */
package com.parse;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ParseObject {
    static final Map<String, List<ParseObject>> store = new HashMap<>();
    private static int lastId;
    private static long lastCreated;

    private final String className;
    private String objectId;
    private Date createdAt;
    final Map<String, Object> data = new HashMap<>();

    public ParseObject(String className) {
        this.className = className;
    }

    public String getClassName() {
        return className;
    }

    public String getObjectId() {
        return objectId;
    }

    public Date getCreatedAt() {
        return createdAt;
    }

    /**
     * A null value is kept here, while the SDK throws IllegalArgumentException.
     */
    public void put(String key, Object value) {
        data.put(key, value);
    }

    public Object get(String key) {
        return data.get(key);
    }

    public String getString(String key) {
        Object value = data.get(key);
        return value instanceof String ? (String) value : null;
    }

    /** A number as an int; 0 when the key holds none. */
    public int getInt(String key) {
        Object value = data.get(key);
        return value instanceof Number ? ((Number) value).intValue() : 0;
    }

    public ParseObject getParseObject(String key) {
        Object value = data.get(key);
        return value instanceof ParseObject ? (ParseObject) value : null;
    }

    /**
     * Saves at once and never throws here, while the SDK's save waits on the network and can throw
     * ParseException.
     */
    public void save() {
        synchronized (store) {
            for (Object value : data.values()) {
                if (value instanceof ParseObject && ((ParseObject) value).objectId == null) {
                    ((ParseObject) value).save();
                }
            }
            List<ParseObject> objects = store.get(className);
            if (objects == null) {
                objects = new ArrayList<>();
                store.put(className, objects);
            }
            if (objectId == null) {
                // Ids here are counting numbers, while the server gives random strings.
                objectId = String.valueOf(++lastId);
                // Strictly increasing, so ordering by createdAt follows the order of saves.
                lastCreated = Math.max(System.currentTimeMillis(), lastCreated + 1);
                createdAt = new Date(lastCreated);
                objects.add(copy(null));
            } else {
                for (int i = 0; i < objects.size(); i++) {
                    if (objects.get(i).objectId.equals(objectId)) {
                        objects.set(i, copy(null));
                    }
                }
            }
        }
    }

    /**
     * Runs on the calling thread and returns nothing here, unlike the SDK, which saves in the
     * background and returns a Task.
     */
    public void saveInBackground() {
        save();
    }

    /**
     * Saves at once here instead of holding the save until the server can be reached.
     */
    public void saveEventually() {
        save();
    }

    static ParseObject find(String className, String objectId) {
        List<ParseObject> objects = store.get(className);
        if (objects != null) {
            for (ParseObject object : objects) {
                if (object.objectId.equals(objectId)) {
                    return object;
                }
            }
        }
        return null;
    }

    /**
     * A copy whose pointers are whole for the keys in include and hold only their id otherwise.
     */
    ParseObject copy(Collection<String> include) {
        ParseObject copy = className.equals("_User") ? new ParseUser()
                : className.equals("_Installation") ? new ParseInstallation() : new ParseObject(className);
        copy.objectId = objectId;
        copy.createdAt = createdAt;
        for (Map.Entry<String, Object> entry : data.entrySet()) {
            Object value = entry.getValue();
            if (value instanceof ParseObject) {
                ParseObject pointer = (ParseObject) value;
                ParseObject stored = find(pointer.className, pointer.objectId);
                if (include != null && include.contains(entry.getKey()) && stored != null) {
                    value = stored.copy(null);
                } else {
                    value = new ParseObject(pointer.className);
                    ((ParseObject) value).objectId = pointer.objectId;
                }
            } else if (value instanceof List) {
                value = new ArrayList<>((List<?>) value);
            }
            copy.data.put(entry.getKey(), value);
        }
        return copy;
    }
}
