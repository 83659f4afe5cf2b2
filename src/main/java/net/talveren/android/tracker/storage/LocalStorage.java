/*
 * Wraps one private SharedPreferences file, opened through the context that the injector supplies,
 * and exposes string reads and writes. Every write uses commit, which saves to disk before it
 * returns. putAll writes all its entries in a single commit, so they land together.
 */
package net.talveren.android.tracker.storage;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Map;

import net.talveren.android.tracker.core.Inject;

/**
 * Settings kept across launches, in the SharedPreferences file "Gree".
 */
public class LocalStorage {

    private static final String PREFERENCES_NAME = "Gree";

    private final SharedPreferences mPreferences;

    @Inject
    public LocalStorage(Context context) {
        mPreferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    public Map<String, ?> getParams() {
        // getAll returns every stored key, including any stored by other means with non-string
        // values.
        return mPreferences.getAll();
    }

    public String getString(String key) {
        // Gives null when the key is absent.
        return mPreferences.getString(key, null);
    }

    public String getString(String key, String defaultValue) {
        return mPreferences.getString(key, defaultValue);
    }

    public void putString(String key, String value) {
        mPreferences.edit().putString(key, value).commit();
    }

    public void putAll(Map<String, String> values) {
        SharedPreferences.Editor editor = mPreferences.edit();
        for (Map.Entry<String, String> entry : values.entrySet()) {
            editor.putString(entry.getKey(), entry.getValue());
        }
        editor.commit();
    }

    public void remove(String key) {
        mPreferences.edit().remove(key).commit();
    }
}
