package com.obrovio.core.managers;

import android.content.Context;
import android.content.pm.PackageManager;

import com.obrovio.core.globals.Global;

/**
 * Versión instalada frente a la última versión ejecutada (guardada en preferencias).
 */
public class VersionManager {

    private static final String PREFERENCE_VERSION_CODE = "versionCode";

    private static int mLastVersionCode;
    private static int mCurrentVersionCode;

    /**
     * Sin versión guardada es la primera ejecución (Global.FIRST_RUN).
     */
    @SuppressWarnings("deprecation")
    public static void loadVersionCodes(Context context) {
        // 0 means no version was ever saved, which marks the first run.
        mLastVersionCode = PreferencesManager.getIntPreference(context, PREFERENCE_VERSION_CODE, 0);
        try {
            mCurrentVersionCode = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            // An unknown package counts as version 0.
            mCurrentVersionCode = 0;
        }
        Global.FIRST_RUN = mLastVersionCode == 0;
    }

    public static void makeChanges(Context context) {
        if (mLastVersionCode != mCurrentVersionCode) {
            AMPLogManager.info("Versión - " + mLastVersionCode + " -> " + mCurrentVersionCode);
            // Only the preference changes. mLastVersionCode keeps the old value, so
            // makeDatabaseChanges still sees the upgrade during this run.
            PreferencesManager.putIntPreference(context, PREFERENCE_VERSION_CODE, mCurrentVersionCode);
        }
    }

    /**
     * Cambios de base de datos entre versiones: la base de datos se crea y se completa en initDB,
     * así que sólo se registra la actualización.
     */
    public static void makeDatabaseChanges(Context context) {
        if (mLastVersionCode != mCurrentVersionCode) {
            AMPLogManager.info("Versión - Base de datos de la versión " + mLastVersionCode + " actualizada");
        }
    }
}
