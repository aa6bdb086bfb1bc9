package com.obrovio.core.managers;

import android.content.Context;

import com.obrovio.core.globals.AppSettings;
import com.obrovio.utils.IOUtil;
import com.obrovio.utils.serializer.JsonHelper;

import java.io.IOException;
import java.io.InputStream;

/**
 * Lee el fichero de configuración inicial (JSON con los campos de AppSettings) de los assets.
 */
public class AppSettingsManager {

    public static final String SETTINGS_FILE = "appsettings.json";

    private static AppSettingsManager mInstance;

    private final Context mContext;
    private AppSettings mSettings;

    private AppSettingsManager(Context context) {
        // The singleton holds the application context so it does not keep an activity alive. It
        // falls back to the given context when there is none.
        mContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    /**
     * Only the first caller's context is used.
     */
    public static synchronized AppSettingsManager getInstance(Context context) {
        if (mInstance == null) {
            mInstance = new AppSettingsManager(context);
        }
        return mInstance;
    }

    /**
     * Each call reads the asset again and replaces the cached settings. getSettings is null until
     * a load succeeds.
     */
    public AppSettings load() throws IOException {
        InputStream is = mContext.getAssets().open(SETTINGS_FILE);
        try {
            mSettings = JsonHelper.fromJson(IOUtil.streamToString(is), AppSettings.class);
        } finally {
            is.close();
        }
        return mSettings;
    }

    public AppSettings getSettings() {
        return mSettings;
    }
}
