package com.obrovio.core.managers;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Thin wrappers over one private shared-preferences file of the app.
 */
public final class PreferencesManager {

    private PreferencesManager() {
    }

    private static SharedPreferences getPreferences(Context context) {
        // This uses the same file name and mode as the app's default shared preferences, so values
        // match those read through them.
        return context.getSharedPreferences(context.getPackageName() + "_preferences", Context.MODE_PRIVATE);
    }

    public static String getStringPreference(Context context, String key, String defaultValue) {
        return getPreferences(context).getString(key, defaultValue);
    }

    public static void putStringPreference(Context context, String key, String value) {
        // apply() updates memory at once and writes to disk in the background, so a later get in
        // this process already sees the value.
        getPreferences(context).edit().putString(key, value).apply();
    }

    public static boolean getBooleanPreference(Context context, String key, boolean defaultValue) {
        return getPreferences(context).getBoolean(key, defaultValue);
    }

    public static void putBooleanPreference(Context context, String key, boolean value) {
        getPreferences(context).edit().putBoolean(key, value).apply();
    }

    public static int getIntPreference(Context context, String key, int defaultValue) {
        return getPreferences(context).getInt(key, defaultValue);
    }

    public static void putIntPreference(Context context, String key, int value) {
        getPreferences(context).edit().putInt(key, value).apply();
    }

    public static void removePreference(Context context, String key) {
        getPreferences(context).edit().remove(key).apply();
    }
}
