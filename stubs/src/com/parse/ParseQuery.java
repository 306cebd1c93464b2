/*
 * Stand-in for the Parse SDK's query (see Parse.java): runs against the in-process store in
 * ParseObject. whereEqualTo matches an object value by its id, the order falls back to the order of
 * saves, and getFirst throws a ParseException when nothing matches.
 */
package com.parse;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public class ParseQuery<T extends ParseObject> {
    private final String className;
    private final Map<String, Object> equal = new LinkedHashMap<>();
    private final List<String> include = new ArrayList<>();
    private String orderKey;
    private boolean descending;

    private ParseQuery(String className) {
        this.className = className;
    }

    public static <T extends ParseObject> ParseQuery<T> getQuery(String className) {
        return new ParseQuery<T>(className);
    }

    public ParseQuery<T> whereEqualTo(String key, Object value) {
        equal.put(key, value);
        return this;
    }

    public ParseQuery<T> orderByAscending(String key) {
        orderKey = key;
        descending = false;
        return this;
    }

    public ParseQuery<T> orderByDescending(String key) {
        orderKey = key;
        descending = true;
        return this;
    }

    public ParseQuery<T> include(String key) {
        include.add(key);
        return this;
    }

    /**
     * Returns every match here, while the SDK's default limit is 100 results.
     */
    @SuppressWarnings("unchecked")
    public List<T> find() throws ParseException {
        List<T> result = new ArrayList<>();
        synchronized (ParseObject.store) {
            List<ParseObject> objects = ParseObject.store.get(className);
            if (objects != null) {
                for (ParseObject object : objects) {
                    if (matches(object)) {
                        result.add((T) object.copy(include));
                    }
                }
            }
        }
        if (orderKey != null) {
            Comparator<T> order = new Comparator<T>() {
                public int compare(T a, T b) {
                    return compareValues(value(a), value(b));
                }
            };
            Collections.sort(result, descending ? order.reversed() : order);
        }
        return result;
    }

    public T getFirst() throws ParseException {
        List<T> result = find();
        if (result.isEmpty()) {
            throw new ParseException(ParseException.OBJECT_NOT_FOUND, "no results found for query");
        }
        return result.get(0);
    }

    /**
     * The query runs at once on the calling thread here and only the callback is posted, while the
     * SDK queries in the background.
     */
    public void findInBackground(final FindCallback<T> callback) {
        List<T> result = null;
        ParseException error = null;
        try {
            result = find();
        } catch (ParseException e) {
            error = e;
        }
        final List<T> objects = result;
        final ParseException e = error;
        Parse.post(new Runnable() {
            public void run() {
                callback.done(objects, e);
            }
        });
    }

    public void getFirstInBackground(final GetCallback<T> callback) {
        T first = null;
        ParseException error = null;
        try {
            first = getFirst();
        } catch (ParseException e) {
            error = e;
        }
        final T object = first;
        final ParseException e = error;
        Parse.post(new Runnable() {
            public void run() {
                callback.done(object, e);
            }
        });
    }

    private boolean matches(ParseObject object) {
        for (Map.Entry<String, Object> entry : equal.entrySet()) {
            Object stored = object.data.get(entry.getKey());
            Object wanted = entry.getValue();
            if (wanted instanceof ParseObject) {
                if (!(stored instanceof ParseObject) || ((ParseObject) wanted).getObjectId() == null
                        || !((ParseObject) wanted).getObjectId().equals(((ParseObject) stored).getObjectId())) {
                    return false;
                }
            } else if (!Objects.equals(stored, wanted)) {
                return false;
            }
        }
        return true;
    }

    private Object value(ParseObject object) {
        return orderKey.equals("createdAt") ? object.getCreatedAt() : object.data.get(orderKey);
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static int compareValues(Object a, Object b) {
        if (a == null || b == null) {
            return a == null ? (b == null ? 0 : -1) : 1;
        }
        if (a instanceof Number && b instanceof Number) {
            return Double.compare(((Number) a).doubleValue(), ((Number) b).doubleValue());
        }
        if (a instanceof Comparable && a.getClass() == b.getClass()) {
            return ((Comparable) a).compareTo(b);
        }
        return a.toString().compareTo(b.toString());
    }
}
