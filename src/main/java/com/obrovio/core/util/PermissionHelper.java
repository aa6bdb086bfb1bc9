package com.obrovio.core.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.pm.PackageManager;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.obrovio.core.managers.PreferencesManager;

public class PermissionHelper {

    /**
     * The preference key is this prefix plus the permission name, giving one flag per permission.
     */
    private static final String PREFERENCE_REQUESTED = "permissionRequested_";

    public static boolean hasPermission(Context context, String permission) {
        return ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Si hay que explicar el permiso se muestra deniedDialog; si ya se pidió y el usuario marcó
     * "no volver a preguntar", neverAskDialog; si no, se pide directamente.
     */
    public static void requestPermission(Activity activity, String permission, int requestCode,
                                         AlertDialog deniedDialog, AlertDialog neverAskDialog) {
        // The rationale check returns false both before the first request and after "don't ask
        // again". The stored flag is what tells these two cases apart.
        if (ActivityCompat.shouldShowRequestPermissionRationale(activity, permission)) {
            deniedDialog.show();
        } else if (PreferencesManager.getBooleanPreference(activity, PREFERENCE_REQUESTED + permission, false)) {
            neverAskDialog.show();
        } else {
            requestPermission(activity, permission, requestCode);
        }
    }

    public static void requestPermission(Activity activity, String permission, int requestCode) {
        // The flag is set before the request, so a later call with no rationale is treated as a
        // permanent denial.
        PreferencesManager.putBooleanPreference(activity, PREFERENCE_REQUESTED + permission, true);
        ActivityCompat.requestPermissions(activity, new String[]{permission}, requestCode);
    }
}
