package com.obrovio.core.globals;

import android.content.Context;
import android.os.Environment;

import com.obrovio.core.util.FilesUtil;

/**
 * Directorios de la aplicación. Todos terminan en "/".
 * inDataDir: directorio propio de la aplicación (getExternalFilesDir); si no,
 * &lt;almacenamiento externo&gt;/&lt;directoryName&gt;.
 */
public final class Path {

    private static String mAppDir;
    private static String mAppDirName;

    private Path() {
    }

    /**
     * Until this runs, getAppDir returns null and the other getters build paths from "null";
     * AMPLogManager checks getAppDir before writing.
     */
    public static void setAppDir(Context context, String dirName, boolean inDataDir) {
        mAppDirName = dirName;
        if (inDataDir) {
            // With inDataDir, dirName is still kept as the name but plays no part in the path.
            mAppDir = context.getExternalFilesDir(null).getPath() + "/";
        } else {
            mAppDir = FilesUtil.getExternalPath() + dirName + "/";
        }
    }

    public static String getAppDir() {
        return mAppDir;
    }

    public static String getAppDirName() {
        return mAppDirName;
    }

    /**
     * The subdirectories hang off the app dir: "<appDir>" gives "<appDir>Data/".
     */
    public static String getDataDir() {
        return mAppDir + "Data/";
    }

    public static String getTemporaryDir() {
        return mAppDir + "Temp/";
    }

    public static String getSavedStateDir() {
        return mAppDir + "SavedState/";
    }

    public static String getLogsDir() {
        return mAppDir + "Logs/";
    }

    public static String getDataBasePath(Context context) {
        return context.getDatabasePath(Global.APP_CODE + ".db").getPath();
    }

    /**
     * For idApp "7" this gives "<appDir>Data/Apps/7/".
     */
    public static String getApplicationDir(String idApp) {
        return getDataDir() + "Apps/" + idApp + "/";
    }

    /**
     * Without a trailing slash: FieldServicesManager adds it.
     */
    public static String getBlobsFieldServicesDir(String idApp) {
        return getApplicationDir(idApp) + "Blobs/FieldServices";
    }

    public static String getGalleryDir(Context context) {
        return context.getExternalFilesDir(Environment.DIRECTORY_PICTURES).getPath() + "/";
    }
}
