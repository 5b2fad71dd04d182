/*
 * Wraps one private SharedPreferences file, named by PREFS_NAME, with typed put and get calls.
 * Every put opens its own editor and applies it, so the value is readable at once and reaches disk
 * in the background. A get returns the given default when the key is missing.
 */
package com.common.sdk.analytics.data;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The SDK's key-value storage, kept in SharedPreferences so that its values outlive the process.
 */
public class ContentManager {
    private static final String PREFS_NAME = "common_sdk_analytics";

    private final SharedPreferences prefs;

    private ContentManager (Context context) {
        prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Builds a new wrapper on each call; all of them read and write the same preferences file, so
     * which instance a caller holds doesn't matter.
     */
    public static ContentManager getManager (Context context) {
        return new ContentManager(context);
    }

    public void put (String key, String value) {
        prefs.edit().putString(key, value).apply();
    }

    public void put (String key, int value) {
        prefs.edit().putInt(key, value).apply();
    }

    public void put (String key, long value) {
        prefs.edit().putLong(key, value).apply();
    }

    public void put (String key, boolean value) {
        prefs.edit().putBoolean(key, value).apply();
    }

    public String getString (String key, String defValue) {
        return prefs.getString(key, defValue);
    }

    public int getInt (String key, int defValue) {
        return prefs.getInt(key, defValue);
    }

    public long getLong (String key, long defValue) {
        return prefs.getLong(key, defValue);
    }

    public boolean getBoolean (String key, boolean defValue) {
        return prefs.getBoolean(key, defValue);
    }

    public boolean contains (String key) {
        return prefs.contains(key);
    }
}
