package com.obrovio.core.plugins;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.net.Uri;
import android.provider.Settings;

import com.google.gson.Gson;
import com.obrovio.core.R;
import com.obrovio.core.globals.Global;
import com.obrovio.core.managers.AMPLogManager;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Base of the app's Cordova plugins: replies to the web side, JSON conversion, one shared progress
 * dialog and permission requests that come back to the plugin through Cordova.
 */
public class BasePlugin extends CordovaPlugin {

    /**
     * Codes shared by every plugin; each plugin's own codes start at 100.
     */
    public enum CommonError {
        None(0),
        GenericError(1),
        MissingParameters(2);

        public final int value;

        CommonError(int value) {
            this.value = value;
        }
    }

    /** Marks of the permissions already asked for, to tell "never ask again" from a first request. */
    private static final String PREFS_PERMISSIONS_ASKED = "PermissionsAsked";

    private static final Gson gson = new Gson();

    protected CallbackContext callbackContext;

    private ProgressDialog mProgressDialog;

    public Activity getActivity() {
        return cordova.getActivity();
    }

    public Resources getResources() {
        return getActivity().getResources();
    }

    protected void inThreadPool(Runnable runnable) {
        cordova.getThreadPool().execute(runnable);
    }

    // Replies

    protected void error(CallbackContext callbackContext, String action, Exception e) {
        AMPLogManager.error(Global.getStackTraceLog(action, e));
        e.printStackTrace();
        dismissProgressDialog();
        sendErrorResponse(callbackContext, CommonError.GenericError.value, e.getMessage());
    }

    protected void sendErrorResponse(CallbackContext callbackContext, int code) {
        sendErrorResponse(callbackContext, code, null);
    }

    protected void sendErrorResponse(int code, String message) {
        sendErrorResponse(callbackContext, code, message);
    }

    protected void sendErrorResponse(CallbackContext callbackContext, int code, String message) {
        JSONObject response = new JSONObject();
        try {
            response.put("errorCode", code);
            response.put("errorMessage", message);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        callbackContext.error(response);
    }

    protected void sendInsuficientParams() {
        sendInsuficientParams(callbackContext);
    }

    protected void sendInsuficientParams(CallbackContext callbackContext) {
        sendErrorResponse(callbackContext, CommonError.MissingParameters.value, "Insufficient parameters");
    }

    protected void sendNoResult() {
        sendNoResult(callbackContext);
    }

    protected void sendNoResult(CallbackContext callbackContext) {
        callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.NO_RESULT));
    }

    protected void sendNullResult(CallbackContext callbackContext) {
        callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK, (String) null));
    }

    protected JSONObject getJsonObject(Object object) throws JSONException {
        return new JSONObject(gson.toJson(object));
    }

    protected JSONArray getJsonArray(Object items) throws JSONException {
        return new JSONArray(gson.toJson(items));
    }

    // Progress dialog: callers run on pool threads, the JS bridge thread or the UI thread

    protected void showProgressDialog(final String title, final String message) {
        showDialog(title, message, false);
    }

    protected void showProgressBarDialog(final String title, final String message, final Object unused) {
        showDialog(title, message, true);
    }

    private void showDialog(final String title, final String message, final boolean withBar) {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (mProgressDialog != null)
                    mProgressDialog.dismiss();

                ProgressDialog dialog = new ProgressDialog(getActivity());
                dialog.setCancelable(false);
                dialog.setTitle(title);
                dialog.setMessage(message);
                if (withBar) {
                    dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                    dialog.setIndeterminate(false);
                    dialog.setMax(100);
                } else {
                    dialog.setIndeterminate(true);
                }
                mProgressDialog = dialog;
                dialog.show();
            }
        });
    }

    protected void updateProgressBarValue(final int percent) {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (mProgressDialog != null)
                    mProgressDialog.setProgress(percent);
            }
        });
    }

    protected void dismissProgressDialog() {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (mProgressDialog != null) {
                    mProgressDialog.dismiss();
                    mProgressDialog = null;
                }
            }
        });
    }

    // Permissions: requested through Cordova, so the result reaches this plugin's
    // onRequestPermissionResult with the same request code

    protected boolean hasPermission(String permission) {
        return cordova.hasPermission(permission);
    }

    protected void requestPermission(String permission, int requestCode) {
        markPermissionAsked(permission);
        cordova.requestPermission(this, requestCode, permission);
    }

    /**
     * Shows deniedDialog when a rationale is due, neverAskDialog when the permission was asked
     * before and the system will not ask again, otherwise asks for it.
     */
    protected void requestPermission(String permission, int requestCode, AlertDialog deniedDialog, AlertDialog neverAskDialog) {
        boolean rationale = getActivity().shouldShowRequestPermissionRationale(permission);

        if (rationale && deniedDialog != null) {
            deniedDialog.show();
        } else if (!rationale && wasPermissionAsked(permission) && neverAskDialog != null) {
            neverAskDialog.show();
        } else {
            requestPermission(permission, requestCode);
        }
    }

    /**
     * The positive button opens the app's settings page for a result with settingsRequestCode, so
     * the return lands in the plugin's onActivityResult.
     */
    protected AlertDialog getNeverAskPermissionDialog(String title, String message, final int settingsRequestCode) {
        return new AlertDialog.Builder(getActivity())
                .setTitle(title)
                .setMessage(message)
                .setCancelable(false)
                .setPositiveButton(getActivity().getString(R.string.grant_permission), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                                Uri.fromParts("package", getActivity().getPackageName(), null));
                        cordova.startActivityForResult(BasePlugin.this, intent, settingsRequestCode);
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .create();
    }

    private SharedPreferences getPermissionPreferences() {
        return getActivity().getSharedPreferences(PREFS_PERMISSIONS_ASKED, Context.MODE_PRIVATE);
    }

    private boolean wasPermissionAsked(String permission) {
        return getPermissionPreferences().getBoolean(permission, false);
    }

    private void markPermissionAsked(String permission) {
        getPermissionPreferences().edit().putBoolean(permission, true).apply();
    }
}
