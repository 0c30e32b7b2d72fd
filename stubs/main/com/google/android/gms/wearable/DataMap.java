// Stand-in for the Wearable data layer (not served): a key/value map of an item's settings.
package com.google.android.gms.wearable;

import java.util.HashMap;
import java.util.Map;

public class DataMap {
    /**
     * Only ints and booleans are stored here; the real DataMap also holds strings, longs and
     * nested maps.
     */
    private final Map<String, Object> values = new HashMap<>();

    public void putInt(String key, int value) {
        values.put(key, value);
    }

    public void putBoolean(String key, boolean value) {
        values.put(key, value);
    }

    public int getInt(String key, int defaultValue) {
        Object v = values.get(key);
        return v instanceof Integer ? (Integer) v : defaultValue;
    }

    public boolean getBoolean(String key, boolean defaultValue) {
        Object v = values.get(key);
        return v instanceof Boolean ? (Boolean) v : defaultValue;
    }

    public boolean containsKey(String key) {
        return values.containsKey(key);
    }

    DataMap copy() {
        DataMap copy = new DataMap();
        copy.values.putAll(values);
        return copy;
    }
}
