/*
 * Extends the core utility plugin with a "SignPdf" action and passes every other action to the
 * parent. The request JSON is parsed on Cordova's thread pool, checked, and then
 * SignDocumentActivity is started for a result with request code 100. The output path and the
 * callback are kept in fields between that start and onActivityResult, which reports success with
 * the path or a cancellation. Only one pending signing is tracked, so a new request replaces the
 * stored values.
 */
package com.welnevo.trackandtrace.plugin;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;

import com.obrovio.core.globals.Path;
import com.obrovio.core.util.FilesUtil;
import com.obrovio.signaturelib.SignDocumentActivity;
import com.obrovio.utils.serializer.JsonHelper;

import java.io.File;

import org.apache.cordova.CallbackContext;
import org.json.JSONArray;
import org.json.JSONException;

public class PGUtilPlugin extends com.obrovio.core.plugins.PGUtilPlugin {

    /**
     * Result codes sent to JavaScript in the response's resultCode: 1 signed, 2 cancelled, 3
     * unreadable request, 4 missing input file.
     */
    private final int PDFSIGN_RESULT_OK = 1;
    private final int PDFSIGN_RESULT_CANCEL = 2;
    private final int PDFSIGN_RESULT_BAD_REQUEST = 3;
    private final int PDFSIGN_RESULT_FILE_NOT_FOUND = 4;

    private String mOutputFilePath;
    private CallbackContext mSignCallbackContext;

    @Override
    public boolean execute(final String action, final JSONArray args, final CallbackContext callbackContext) throws JSONException {
        this.callbackContext = callbackContext;
        Log.d("Plugin", action);
        try {
            // An exception here is reported and then the action still falls through to the
            // parent's execute.
            if (action.equals("SignPdf")) {
                this.signPdf(action, args, callbackContext);
                return true;
            }
        } catch (Exception e) {
            this.error(callbackContext, action, e);
        }
        return super.execute(action, args, callbackContext);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any result other than RESULT_OK, including a back press, counts as a cancellation and
        // returns no path.
        if (requestCode == 100) {
            if (resultCode == Activity.RESULT_OK) {
                sendSignPdfResponse(mSignCallbackContext, PDFSIGN_RESULT_OK, mOutputFilePath);
            }else{
                sendSignPdfResponse(mSignCallbackContext, PDFSIGN_RESULT_CANCEL);
            }
        }
    }

    /**
     * Método que muestra el firmador en un pdf.
     */
    private void signPdf(final String action, final JSONArray args, final CallbackContext callbackContext) {
        // Parsing runs off the UI thread; the first argument must hold the request JSON.
        cordova.getThreadPool().execute(new Runnable() {
            public void run() {
                try {
                    if (args.length() > 0) {
                        SignPdfRequest request = JsonHelper.fromJson(args.getString(0), SignPdfRequest.class);
                        PGUtilPlugin.this.signPdf(callbackContext, request);
                    }else{
                        PGUtilPlugin.this.sendInsuficientParams(callbackContext);
                    }
                } catch (Exception e) {
                    PGUtilPlugin.this.error(callbackContext, action, e);
                }
            }
        });
    }

    private void signPdf(CallbackContext callbackContext, SignPdfRequest request) {
        if (request == null) {
            sendErrorResponse(callbackContext, PDFSIGN_RESULT_BAD_REQUEST, "Bad request");
            return;
        }

        String inputFilePath = request.getPath();
        // An empty path and a path to a missing file both give the file-not-found code before any
        // activity starts.
        if (TextUtils.isEmpty(inputFilePath) || !new File(inputFilePath).exists()) {
            sendErrorResponse(callbackContext, PDFSIGN_RESULT_FILE_NOT_FOUND, "File not found");
            return;
        }

        // Both values must be stored before the activity starts, since onActivityResult reads them
        // back.
        mOutputFilePath = getOutputPdfFilePath();
        mSignCallbackContext = callbackContext;
        // The extras copy the request fields one by one; the activity reads input_filepath and
        // writes its result to output_filepath.
        Intent intent = new Intent(getActivity(), SignDocumentActivity.class);
        intent.putExtra("input_filepath", request.getPath());
        intent.putExtra("output_filepath", mOutputFilePath);
        intent.putExtra("signature_width", request.getWidth());
        intent.putExtra("signature_height", request.getHeight());
        intent.putExtra("position", request.getPosition());
        intent.putExtra("all_pages", request.isAllPages());
        intent.putExtra("multiple", request.isMultipleSign());
        intent.putExtra("x", request.getX());
        intent.putExtra("y", request.getY());
        cordova.startActivityForResult(this, intent, 100);
    }

    private void sendSignPdfResponse(CallbackContext callbackContext, int resultCode) {
        sendSignPdfResponse(callbackContext, resultCode, null);
    }

    /**
     * The path is set only when non-empty, so a cancellation carries just the result code.
     */
    private void sendSignPdfResponse(CallbackContext callbackContext, int resultCode, String path){
        // Devolver el resultado al caller
        SignPdfResponse response = new SignPdfResponse();
        response.setResultCode(resultCode);
        if (!TextUtils.isEmpty(path)) {
            response.setPath(path);
        }
        try {
            callbackContext.success(this.getJsonObject(response));
        } catch (JSONException e) {
            this.error(callbackContext, "SignPdf", e);
        }
    }

    /**
     * The file is named by the current time in milliseconds; returns null when there is no
     * temporary directory.
     */
    private String getOutputPdfFilePath() {
        String tempDirPath = Path.getTemporaryDir();
        if (tempDirPath != null) {
            FilesUtil.createDirectory(tempDirPath, false, true);
            return tempDirPath  + System.currentTimeMillis() + ".pdf";
        }
        return null;
    }

    /**
     * Built from the first argument's JSON by JsonHelper; its fields are read only through these
     * getters.
     */
    private class SignPdfRequest {
        private String path;
        private float width;
        private float height;
        private int x;
        private int y;
        private int position;
        private boolean allPages;
        private boolean multipleSign;

        public SignPdfRequest() {
        }

        public String getPath() {
            return path;
        }

        public float getWidth() {
            return width;
        }

        public float getHeight() {
            return height;
        }

        public int getPosition() {
            return position;
        }

        public boolean isAllPages() {
            return allPages;
        }

        public boolean isMultipleSign(){
            return multipleSign;
        }

        public int getX() {
            return x;
        }

        public int getY() {
            return y;
        }
    }

    /**
     * Serialized by getJsonObject as the success payload for signing outcomes.
     */
    private class SignPdfResponse {
        private int resultCode;

        private String path;

        public SignPdfResponse() {
        }

        public void setResultCode(int resultCode) {
            this.resultCode = resultCode;
        }

        public void setPath(String path) {
            this.path = path;
        }
    }
}
