package com.raltavel.taxiapp.taxiappdriver.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The app's settings and login data. LoginActivity also reads the same "TAXI_DRIVER_PARAM" file
 * directly, so the file name must stay as it is.
 */
public class SharePreferencesManager {

    private static final String PREFS_NAME = "TAXI_DRIVER_PARAM";

    private final SharedPreferences sharedPreferences;

    public SharePreferencesManager(Context context) {
        // MODE_PRIVATE keeps the file readable only by this app.
        sharedPreferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /**
     * A missing key gives "" rather than null, so callers can call methods on the result.
     */
    public String getString(String key) {
        return sharedPreferences.getString(key, "");
    }

    public void setString(String key, String value) {
        // apply() writes to disk in the background. A read in this process sees the new value at
        // once.
        sharedPreferences.edit().putString(key, value).apply();
    }

    /**
     * A missing key gives false.
     */
    public boolean getBoolean(String key) {
        return sharedPreferences.getBoolean(key, false);
    }

    public void setBoolean(String key, boolean value) {
        sharedPreferences.edit().putBoolean(key, value).apply();
    }

    /**
     * A missing key gives null; callers that need a number test for null first.
     */
    public Long getLong(String key) {
        // The contains check is needed because getLong's default cannot be told apart from a
        // stored 0. For example, a stored rideResentTips of 0 gives 0L here, not null.
        if (!sharedPreferences.contains(key)) {
            return null;
        }
        return sharedPreferences.getLong(key, 0L);
    }

    public void setLong(String key, long value) {
        sharedPreferences.edit().putLong(key, value).apply();
    }
}
