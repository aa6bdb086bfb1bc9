/*
 * Scans a barcode or QR code for a Cordova call and returns a JSON object with the code and the
 * caller's target. scanCode builds mScanCodeObj from the arguments, then opens the capture
 * activity at once or asks for the camera permission first. The scan resumes from either the
 * permission callback or the return from the app settings screen. onActivityResult fills in the
 * code, using an empty string on cancel, and sends the object. mScanCodeObj is Parcelable and goes
 * into the saved instance state, so a pending request survives the activity being recreated while
 * the scanner is open.
 */
package com.obrovio.core.plugins;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import com.obrovio.core.activities.Common;
import com.obrovio.core.managers.LanguageManager;
import com.obrovio.zxing.CaptureActivity;
import com.google.gson.annotations.SerializedName;

import org.apache.cordova.CallbackContext;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PGScannerPlugin extends BasePlugin {

    /**
     * Request code for the runtime camera permission; it arrives through
     * onRequestPermissionResult.
     */
    private static final int CODE_PERMISSION_SCAN_CODE = 1000;
    private static final String EXTRA_SCAN_CODE_OBJECT = "scanCodeObject";

    /**
     * Activity request code for returning from the settings screen; it arrives through
     * onActivityResult, so it does not clash with the permission code of the same value.
     */
    private static final int CODE_REQUEST_APPLICATION_SETTINGS = 1000;
    boolean mResultResponse = false;
    /**
     * The pending scan request; null until scanCode runs, and restored from saved state after
     * recreation.
     */
    ScanCodeObj mScanCodeObj = null;

    /**
     * Records which flow asked for the permission, so a return from settings knows to resume the
     * scan.
     */
    private int mCurrentPermissionRequestCode = 0;

    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
        this.callbackContext = callbackContext;
        Log.d("Plugin", action);
        try {
            if (action.equals("ScanCode")) {
                scanCode(action, args, callbackContext);
                return true;
            }
        } catch (Exception e) {
            error(callbackContext, action, e);
        }
        return false;
    }

    @Override
    public Bundle onSaveInstanceState() {
        // Saves the pending request so onRestoreStateForActivityResult can rebuild it.
        Bundle state = new Bundle();
        state.putParcelable(EXTRA_SCAN_CODE_OBJECT, mScanCodeObj);

        return state;
    }

    @Override
    public void onRestoreStateForActivityResult(Bundle state, CallbackContext callbackContext) {
        super.onRestoreStateForActivityResult(state, callbackContext);
        // The reply goes to the callback that Cordova supplies on restore.
        this.callbackContext = callbackContext;
        mScanCodeObj = state.getParcelable(EXTRA_SCAN_CODE_OBJECT);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // 400: scan activity request code
        if (requestCode == Common.RequestCodes.SCAN_CODE) {
            // Only RESULT_OK reads SCAN_RESULT; every other result code sets an empty code, so a
            // cancel still ends in success.
            if (resultCode == Activity.RESULT_OK) {
                String contents = intent.getStringExtra("SCAN_RESULT");
                // Handle successful scan
                mScanCodeObj.setCode(contents);
            } else {
                // Handle cancel
                mScanCodeObj.setCode("");
            }

            try {
                // The code field carries a Gson SerializedName annotation, so it appears under
                // barcodeNum.
                JSONObject result = getJsonObject(mScanCodeObj);
                callbackContext.success(result);
            } catch (JSONException e) {
                callbackContext.error(e.getMessage());
            }
        } else if (requestCode == CODE_REQUEST_APPLICATION_SETTINGS
                && mCurrentPermissionRequestCode == CODE_PERMISSION_SCAN_CODE) {
            if (hasCameraPermission())
                openCameraForScan(mScanCodeObj.isQrCode());
            else
                sendNoResult(callbackContext);
        }

        // The base class sees every activity result, including ones this plugin does not handle.
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onRequestPermissionResult(int requestCode, String[] permissions, int[] grantResults) throws JSONException {
        // Only entries for the camera permission are acted on; a grant resumes the scan when this
        // was the scan request, and a denial sends no result.
        for (int i = 0; i < permissions.length; i++) {
            String permission = permissions[i];

            if (permission.equals(Manifest.permission.CAMERA)) {
                if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    if (requestCode == CODE_PERMISSION_SCAN_CODE)
                        openCameraForScan(mScanCodeObj.isQrCode());
                } else
                    sendNoResult(callbackContext);
            }
        }
    }

    /**
     * On a pool thread, builds the request from optional arguments: 0 is the target, 1 is a
     * boolean that limits scanning to QR codes.
     */
    private void scanCode(String action, JSONArray args, CallbackContext callbackContext) {
        cordova.getThreadPool().execute(new Runnable() {

            public void run() {
                try {
                    // Defaults are an empty code, an empty target and any barcode format.
                    mScanCodeObj = new ScanCodeObj("", "", false);
                    if (args.length() > 0) {
                        String target = args.getString(0);
                        mScanCodeObj.setTarget(target);

                        if (args.length() > 1) {
                            boolean qrcode = args.getBoolean(1);
                            mScanCodeObj.setQrCode(qrcode);
                        }
                    }

                    if (hasCameraPermission())
                        openCameraForScan(mScanCodeObj.isQrCode());
                    else {
                        // Recorded before asking, so a later return from the settings screen can
                        // resume this scan.
                        mCurrentPermissionRequestCode = CODE_PERMISSION_SCAN_CODE;
                        requestCameraPermission(CODE_PERMISSION_SCAN_CODE);

                    }
                } catch (Exception e) {
                    error(callbackContext, action, e);
                }
            }
        });
    }

    /**
     * SCAN_FORMATS is set only for QR scans; otherwise the capture activity uses its own default
     * formats.
     */
    private void openCameraForScan(boolean isQrCode) {
        Intent intentScan = new Intent(getActivity(), CaptureActivity.class);
        intentScan.setAction("com.obrovio.zxing.SCAN");
        if (isQrCode)
            intentScan.putExtra("SCAN_FORMATS", "QR_CODE");

        cordova.startActivityForResult(this, intentScan, Common.RequestCodes.SCAN_CODE);
    }

    private boolean hasCameraPermission() {
        return hasPermission(Manifest.permission.CAMERA);
    }

    /**
     * Runs on the UI thread because it builds a dialog; the localized dialog, tied to the settings
     * request code, is handed to requestPermission along with the request code.
     */
    private void requestCameraPermission(final int requestCode) {
        getActivity().runOnUiThread(new Runnable() {
            public void run() {
                AlertDialog dialog = getNeverAskPermissionDialog(LanguageManager.getText("NeverAskCameraPermissionTitle"),
                        LanguageManager.getText("NeverAskCameraPermissionMessage"),
                        CODE_REQUEST_APPLICATION_SETTINGS);
                requestPermission(Manifest.permission.CAMERA, requestCode, null, dialog);
            }

        });
    }

    /**
     * Pending scan request; Parcelable so that it can be stored in the Bundle built by
     * onSaveInstanceState.
     */
    private static class ScanCodeObj implements Parcelable {
        @SerializedName("barcodeNum")
        public String code;
        public String target;
        public boolean isQrCode;

        public ScanCodeObj(String code, String target, boolean qrcode) {
            this.code = code;
            this.target = target;
            this.isQrCode = qrcode;
        }

        public String getCode() {
            return code;
        }

        public void setCode(String code) {
            this.code = code;
        }

        public String getTarget() {
            return target;
        }

        public void setTarget(String target) {
            this.target = target;
        }

        public boolean isQrCode() {
            return isQrCode;
        }

        public void setQrCode(boolean qrCode) {
            isQrCode = qrCode;
        }

        /**
         * Reads the fields in the same order writeToParcel writes them: code, target, then the QR
         * flag as 1 or 0.
         */
        public ScanCodeObj(Parcel in) {
            code = in.readString();
            target = in.readString();
            isQrCode = in.readInt() == 1;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel parcel, int flags) {
            parcel.writeString(code);
            parcel.writeString(target);
            parcel.writeInt(isQrCode ? 1 : 0);
        }

        /**
         * Android uses this CREATOR to rebuild the object when getParcelable reads it from the
         * restored Bundle.
         */
        public static final Parcelable.Creator<ScanCodeObj> CREATOR = new Parcelable.Creator<ScanCodeObj>() {
            public ScanCodeObj[] newArray(int size) {
                return new ScanCodeObj[size];
            }

            public ScanCodeObj createFromParcel(Parcel parcel) {
                return new ScanCodeObj(parcel);
            }
        };
    }
}
