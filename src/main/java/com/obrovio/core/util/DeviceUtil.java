package com.obrovio.core.util;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Build;
import android.os.StatFs;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.view.WindowMetrics;
import android.view.inputmethod.InputMethodManager;

import java.io.File;
import java.io.IOException;
import java.util.zip.ZipFile;

public class DeviceUtil {

    public static class StorageInfo {

        private long totalSize;
        private long freeSize;

        public StorageInfo() {

        }

        public StorageInfo(long totalSize, long freeSize) {
            this.totalSize = totalSize;
            this.freeSize = freeSize;
        }
        
        public long getTotalSize() {
            return totalSize;
        }
        public void setTotalSize(long totalSize) {
            this.totalSize = totalSize;
        }
        public long getFreeSize() {
            return freeSize;
        }
        public void setFreeSize(long freeSize) {
            this.freeSize = freeSize;
        }

    }

    @SuppressWarnings("deprecation")
    public static String getDeviceID(Context context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            TelephonyManager tManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            String imei = tManager.getDeviceId();

            if (imei != null)
                return imei;
        }
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    /**
     * Returns the memory info with availMem, and totalMem from API 16, rewritten in MB, e.g.
     * 2147483648 bytes becomes 2048.
     */
    public static ActivityManager.MemoryInfo getMemoryInfo(Context context) {
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();

        activityManager.getMemoryInfo(memoryInfo);

        memoryInfo.availMem = Math.round(memoryInfo.availMem / Math.pow(1024, 2));

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            memoryInfo.totalMem = Math.round(memoryInfo.totalMem / Math.pow(1024, 2));
        }

        return memoryInfo;
    }

    /**
     * Sizes of the external storage path in MB, rounded; both 0 when that storage is not mounted
     * writable.
     */
    public static StorageInfo getStorageInfo() {
        StorageInfo storageInfo = new StorageInfo();
        // getExternalPath returns an empty string when storage is not mounted writable, which
        // StatFs cannot use.
        String path = FilesUtil.getExternalPath();
        if (path.length() == 0)
            return storageInfo;
        StatFs stat = new StatFs(path);
        long totalSize;
        long freeSize;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            totalSize = Math.round(stat.getTotalBytes() / Math.pow(1024, 2));
            freeSize = Math.round(stat.getFreeBytes() / Math.pow(1024, 2));
        } else {
            // Before API 18 sizes come from block counts; the long multiply keeps large volumes
            // from overflowing.
            long blockSize = stat.getBlockSize();
            long totalBlocks = stat.getBlockCount();
            long freeBlocks = stat.getFreeBlocks();

            totalSize = Math.round((totalBlocks * blockSize) / Math.pow(1024, 2));
            freeSize = Math.round((freeBlocks * blockSize) / Math.pow(1024, 2));
        }

        storageInfo.setTotalSize(totalSize);
        storageInfo.setFreeSize(freeSize);

        return storageInfo;
    }

    public static void hideSoftInputFromWindow(Context context, View view) {
        InputMethodManager imManager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);

        imManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    public static void showSoftInputFromWindow(Context context, View view) {
        InputMethodManager imManager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);

        imManager.showSoftInput(view, 0);
    }

    @SuppressWarnings("deprecation")
    public static Display getDisplay(Context context) {
        WindowManager wManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        return wManager.getDefaultDisplay();
    }

    public static WindowMetrics getWindowMetrics(Context context) {
        WindowManager wManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        return wManager.getCurrentWindowMetrics();
    }

    public static Rect getDisplayBounds(Context context) {
        WindowManager wManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Rect bound;

        // Only above API 30 are window metrics used; API 30 itself still takes the Display path.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.R) {
            WindowMetrics windowMetrics = wManager.getCurrentWindowMetrics();
            bound = windowMetrics.getBounds();
        } else {
            Display display = wManager.getDefaultDisplay();
            bound = new Rect();
            display.getRectSize(bound);
        }

        return bound;
    }

    @SuppressWarnings("deprecation")
    public static boolean isNonPlayAppAllowed(Context context) {
        boolean unknownSourceAllowed = false;
        try {
            unknownSourceAllowed = Settings.Secure.getInt(context.getContentResolver(), Settings.Secure.INSTALL_NON_MARKET_APPS) == 1;
        } catch (Settings.SettingNotFoundException ignored) {
        }
        return unknownSourceAllowed;
    }

    /**
     * The content type marks the URI as a package so the system installer handles it; the read
     * grant lets it open a FileProvider URI.
     */
    public static void installApk(Context context, File apkFile) {
        Uri apkUri = FilesUtil.getUriForFile(context, apkFile);
        Intent installApk = new Intent(Intent.ACTION_VIEW);

        installApk.setDataAndType(apkUri, "application/vnd.android.package-archive");
        installApk.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        installApk.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        context.startActivity(installApk);
    }

    public static boolean isAppInstalled(Context context, String packageName) {
        PackageManager pManager = context.getPackageManager();

        try {
            // A NameNotFoundException is the only signal that the package is absent.
            pManager.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
            return true;

        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * An APK is a zip archive, so any failure to open it as one is treated as corruption.
     */
    public static boolean isApkFileCorrupted(File apkFile) {
        try {
            new ZipFile(apkFile).close();
            return false;
        } catch (IOException e) {
            return true;
        }
    }

    /**
     * Maps API levels to release names; from Android 10 on the number is returned, and unlisted
     * levels give "Unknown".
     */
    public static String getSystemVersionName() {
        switch (Build.VERSION.SDK_INT) {
            case Build.VERSION_CODES.GINGERBREAD:
                return "Gingerbread";
            case Build.VERSION_CODES.HONEYCOMB:
                return "Honeycomb";
            case Build.VERSION_CODES.HONEYCOMB_MR1:
                return "Honeycomb";
            case Build.VERSION_CODES.HONEYCOMB_MR2:
                return "Honeycomb";
            case Build.VERSION_CODES.ICE_CREAM_SANDWICH:
                return "Icecream Sandwich";
            case Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1:
                return "Icecream Sandwich";
            case Build.VERSION_CODES.JELLY_BEAN:
                return "Jelly Bean";
            case Build.VERSION_CODES.JELLY_BEAN_MR1:
                return "Jelly Bean";
            case Build.VERSION_CODES.JELLY_BEAN_MR2:
                return "Jelly Bean";
            case Build.VERSION_CODES.KITKAT:
                return "Kitkat";
            case Build.VERSION_CODES.LOLLIPOP:
                return "Lollipop";
            case Build.VERSION_CODES.LOLLIPOP_MR1:
                return "Lollipop";
            case Build.VERSION_CODES.M:
                return "Marshmallow";
            case Build.VERSION_CODES.N:
                return "Nougat";
            case Build.VERSION_CODES.N_MR1:
                return "Nougat";
            case Build.VERSION_CODES.O:
                return "Oreo";
            case Build.VERSION_CODES.O_MR1:
                return "Oreo";
            case Build.VERSION_CODES.P:
                return "Pie";
            case Build.VERSION_CODES.Q:
                return "10";
            case Build.VERSION_CODES.R:
                return "11";
            case Build.VERSION_CODES.S:
                return "12";
            case Build.VERSION_CODES.S_V2:
                return "12";
            default:
                return "Unknown";
        }

    }

}
