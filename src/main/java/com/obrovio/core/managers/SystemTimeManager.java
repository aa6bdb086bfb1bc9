package com.obrovio.core.managers;

import android.content.Context;

import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Keeps the server's UTC date and its offset from the device clock (preferences
 * "systemUtcDate" and "systemTimeOffset", in ms).
 */
public class SystemTimeManager {

    public static final String PREF_SYSTEM_UTC_DATE = "systemUtcDate";
    public static final String PREF_SYSTEM_TIME_OFFSET = "systemTimeOffset";

    private static SystemTimeManager sInstance;

    private final Context mContext;

    private SystemTimeManager(Context context) {
        // The application context is used because the singleton outlives any activity.
        mContext = context.getApplicationContext();
    }

    public static synchronized SystemTimeManager getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new SystemTimeManager(context);
        }
        return sInstance;
    }

    /**
     * Fetches the server's UTC date, stores it with its offset from the device clock and returns it.
     */
    public String fetchAndStoreSystemUtcDate() throws Exception {
        String utcDate = ServiceManager.getSystemUtcDate();
        // A new format is made on each call because SimpleDateFormat is not thread-safe. The
        // format is set to UTC because the server date ends in 'Z'.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        // The offset is positive when the server is ahead: server 10:00:05.000 and device
        // 10:00:00.000 give 5000.
        long offset = format.parse(utcDate).getTime() - System.currentTimeMillis();
        PreferencesManager.putStringPreference(mContext, PREF_SYSTEM_UTC_DATE, utcDate);
        // The offset is stored as text and read back with Long.parseLong in getOffset.
        PreferencesManager.putStringPreference(mContext, PREF_SYSTEM_TIME_OFFSET, String.valueOf(offset));
        return utcDate;
    }

    /**
     * The stored offset of the server clock from the device clock, in ms (0 when none).
     */
    public long getOffset() {
        return Long.parseLong(PreferencesManager.getStringPreference(mContext, PREF_SYSTEM_TIME_OFFSET, "0"));
    }
}
