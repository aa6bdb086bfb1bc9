/*
 * Exposes camera, gallery, audio recording, audio playback, viewer and save-to-gallery operations
 * to JavaScript through Cordova action names dispatched by execute. Each action parses its first
 * JSON argument on the Cordova thread pool and checks the camera, microphone or storage
 * permission. It then either proceeds, or stores the request and permission code in fields so
 * onRequestPermissionResult, or the return from app settings in onActivityResult, can replay it.
 * Launched activities report back through onActivityResult by request code, and the handler reads
 * options the launch left in the m* fields before post-processing files and replying. A second
 * request started before the first returns overwrites those shared fields, and one static
 * AudioManager holds the recorder or player.
 */
package com.obrovio.core.plugins;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ExifInterface;
import android.media.MediaMetadataRetriever;
import android.media.MediaRecorder;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.webkit.MimeTypeMap;

import androidx.core.app.NotificationCompat;

import com.obrovio.core.R;
import com.obrovio.core.globals.Global;
import com.obrovio.core.globals.Path;
import com.obrovio.core.managers.AMPLogManager;
import com.obrovio.core.managers.FilesManager;
import com.obrovio.core.managers.LanguageManager;
import com.obrovio.core.plugins.media.AudioCaptureActivity;
import com.obrovio.core.plugins.media.AudioManager;
import com.obrovio.core.plugins.media.MediaActivity;
import com.obrovio.core.plugins.media.MediaHelper;
import com.obrovio.core.plugins.media.MediaHelper.MediaFile;
import com.obrovio.core.util.FilesUtil;
import com.obrovio.core.util.ImageHelper;
import com.obrovio.gui.activities.GalleryFileActivity;
import com.obrovio.gui.camera.CameraActivity;
import com.obrovio.gui.video.CameraVideoActivity;
import com.obrovio.utils.serializer.JsonHelper;
import com.vincent.videocompressor.VideoCompress;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.apache.cordova.CallbackContext;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PGMediaPlugin extends BasePlugin {

    static final private String TAG = "PGMediaPlugin";

    /**
     * Request codes for activities started with cordova.startActivityForResult, all routed back to
     * onActivityResult. They reuse the numbers 1000 to 1003 of the permission codes below without
     * conflict, because permission results arrive through onRequestPermissionResult instead.
     * Within onActivityResult every code here must differ from the gallery codes and
     * CODE_REQUEST_APPLICATION_SETTINGS, which share the same branch chain.
     */
    private static final int IMAGE_SYSTEM_CAPTURE_CODE = 1000;
    private static final int IMAGE_CUSTOM_CAPTURE_CODE = 1001;
    private static final int VIDEO_CAPTURE_CODE = 1003;
    private static final int AUDIO_RECORD_CODE = 1002;

    private static final int OPEN_GALLERY_IMAGE_CODE = 1004;
    private static final int OPEN_GALLERY_AUDIO_CODE = 1005;
    private static final int OPEN_GALLERY_VIDEO_CODE = 1006;

    /**
     * Permission request codes passed to requestPermission and also kept in
     * mCurrentPermissionRequestCode. onRequestPermissionResult and the settings-return branch
     * compare against them to choose which stored request to replay. The gallery video and gallery
     * audio codes are numbered 1005 and 1006, the reverse of their activity codes.
     */
    private static final int CODE_PERMISSION_GET_IMAGE = 1000;
    private static final int CODE_PERMISSION_GET_VIDEO = 1001;
    private static final int CODE_PERMISSION_RECORD_AUDIO = 1002;
    private static final int CODE_PERMISSION_GET_AUDIO_FROM_RECORDER = 1003;
    private static final int CODE_PERMISSION_GET_IMAGE_FROM_GALLERY = 1004;
    private static final int CODE_PERMISSION_GET_AUDIO_FROM_GALLERY = 1006;
    private static final int CODE_PERMISSION_GET_VIDEO_FROM_GALLERY = 1005;

    /**
     * Passed to the never-ask permission dialogs. When the user returns from the application
     * settings screen, onActivityResult receives this code and replays the request named by
     * mCurrentPermissionRequestCode if the permission is now granted.
     */
    private static final int CODE_REQUEST_APPLICATION_SETTINGS = 1007;

    /**
     * Static, so at most one recorder or player exists at a time across instances of this plugin.
     * Every start path calls releaseAudioManager before assigning a new AudioManager, which stops
     * the previous one first.
     */
    private static AudioManager mAudioMgr;

    /**
     * Bundle keys used by onSaveInstanceState and onRestoreStateForActivityResult to keep the
     * pending capture's target and output paths across activity recreation.
     */
    private static final String EXTRA_IMAGE_TARGET = "imageTarget";
    private static final String EXTRA_OUTPUT_IMAGE_PATH = "outputImagePath";
    private static final String EXTRA_IMAGE_MAX_SIZE = "imageMaxSize";
    private static final String EXTRA_OUTPUT_VIDEO_PATH = "outputVideoPath";

    /**
     * Image limits passed to ImageHelper by compressImage. MAX_IMAGE_SIZE goes to resizeImage, and
     * the reduce factor and minimum quality go to ImageHelper.compressImage together with the
     * caller's maxSize.
     */
    final int MIN_QUALITY_IMAGE = 20;
    final int QUALITY_REDUCE_FACTOR = 10;
    final int MAX_IMAGE_SIZE = 1280;

    /**
     * Works out to 15 * 1024 = 15360 KB. It is only reported to JavaScript as sizeLimit in the
     * camera video response and is not checked against the recorded file here.
     */
    final int MAX_VIDEO_SIZE_IN_KB = 15*1024;

    /**
     * Recording file extensions chosen from the MediaRecorder output format by
     * getExtensionByOutputFormat.
     */
    private static final String MPEG4_FILE_EXTENSION = ".mp4";
    private static final String THREGPP_FILE_EXTENSION = ".3gp";
    private static final String AMR_FILE_EXTENSION = ".amr";
    private static final String AAC_FILE_EXTENSION = ".aac";

    /**
     * Options of the pending capture or gallery pick. They are written by the request methods
     * before an activity is launched and read when its result arrives. A call without a JSON
     * argument leaves the previous values in place.
     */
    private String mOutputImagePath = "";
    private String mImageTarget = "";
    private int mImageMaxSize = 0;
    private int mImageQuality = 80;
    private String mOutputVideoPath = "";
    private boolean mSaveToGallery = false;
    private boolean mNotifyOnCancel = false;
    private boolean mIsMultiSelection = false;

    /**
     * Accepted video compression levels. Only values from HIGH to LOW inclusive trigger
     * compression in getVideoGalleryResponse, and any other value copies the videos unchanged.
     * getVideoFromGallery replaces the default with the request's value whenever a request is
     * given.
     */
    private static final int COMPRESS_QUALITY_HIGH = 1;
    private static final int COMPRESS_QUALITY_MEDIUM = 2;
    private static final int COMPRESS_QUALITY_LOW = 3;
    private int mVideoCompressQuality = COMPRESS_QUALITY_HIGH;
    private boolean mVideoGalleryHideDialog = false;

    /**
     * Permission code of the most recent request still waiting for a permission. It is read only
     * when the user returns from the settings screen, because onRequestPermissionResult receives
     * the code directly.
     */
    private int mCurrentPermissionRequestCode = 0;
    /**
     * Requests parked while a permission prompt is open. Each is stored just before the matching
     * request*Permission call and replayed once the permission is granted.
     */
    private GetImageFromCameraRequest mGetImageFromCameraRequest;
    private GetVideoFromCameraRequest mGetVideoFromCameraRequest;
    private RecordAudioRequest mRecordAudioRequest;
    private GalleryImageRequest mGalleryImageRequest;
    private GalleryVideoRequest mGalleryVideoRequest;
    private GalleryAudioRequest mGalleryAudioRequest;

    /**
     * Error codes sent to JavaScript through sendErrorResponse as each constant's value field.
     */
    public enum MediaError {
        MicroPhoneNotFound(100),
        FileNotFound(101),
        NotRecording(102),
        NotPlaying(103),
        FormatNotSupported(104),
        EncoderNotSupported(105),
        InvalidMimeType(106);

        private int value;

        MediaError(int i) {
            value = i;
        }
    }

    /**
     * Carries a MediaError out of checkRecordAudioRequestParams. Callers catch it and send
     * error.value as the error code.
     */
    private class MediaException extends Exception {
        private MediaError error;

        public MediaException(MediaError error) {
            this.error = error;
        }

        public MediaError getError() {
            return error;
        }
    }

    /**
     * Outcome of the checkRequest overloads. The no-argument form starts invalid with
     * CommonError.None and an empty message. Callers send errorCode and errorMessage when valid is
     * false.
     */
    private class RequestCheckResult {
        private boolean valid = false;
        private int errorCode = CommonError.None.value;
        private String errorMessage = "";

        public RequestCheckResult() {
        }

        public RequestCheckResult(boolean valid, int errorCode) {
            this.valid = valid;
            this.errorCode = errorCode;
        }

        public RequestCheckResult(boolean valid, int errorCode, String errorMessage) {
            this.valid = valid;
            this.errorCode = errorCode;
            this.errorMessage = errorMessage;
        }

        public boolean isValid() {
            return valid;
        }

        public void setValid(boolean valid) {
            this.valid = valid;
        }

        public int getErrorCode() {
            return errorCode;
        }

        public void setErrorCode(int errorCode) {
            this.errorCode = errorCode;
        }

        public String getErrorMessage() {
            return errorMessage;
        }

        public void setErrorMessage(String errorMessage) {
            this.errorMessage = errorMessage;
        }
    }

    @Override
    public boolean execute(String action, JSONArray args, final CallbackContext callbackContext) throws JSONException {
        Log.d(TAG, action);
        this.callbackContext = callbackContext;

        if (action.equals("GetImageFromCamera")) {
            getImageFromCamera(action, args, callbackContext);
            return true;
        } else if (action.equals("GetImageFromGallery")) {
            getImageFromGallery(action, args, callbackContext);
            return true;
        } else if (action.equals("OpenImage")) {
            openImage(action, args, callbackContext);
            return true;
        } else if (action.equals("GetVideoFromCamera")) {
            getVideoFromCamera(action, args, callbackContext);
            return true;
        } else if (action.equals("GetVideoFromGallery")) {
            getVideoFromGallery(action, args, callbackContext);
            return true;
        } else if (action.equals("OpenVideo")) {
            openVideo(action, args, callbackContext);
            return true;
        } else if (action.equals("GetAudioFromRecorder")) {
            getAudioFromRecorder(action, args, callbackContext);
            return true;
        } else if (action.equals("GetAudioFromGallery")) {
            getAudioFromGallery(action, args, callbackContext);
            return true;
        } else if (action.equals("OpenAudio")) {
            openAudio(action, args, callbackContext);
            return true;
        } else if (action.equals("StartRecordingAudio")) {
            startRecordingAudio(action, args, callbackContext);
            return true;
        } else if (action.equals("StopRecordingAudio")) {
            stopRecordingAudio(action, args, callbackContext);
            return true;
        } else if (action.equals("StartPlayingAudio")) {
            startPlayingAudio(action, args, callbackContext);
            return true;
        } else if (action.equals("StopPlayingAudio")) {
            stopPlayingAudio(action, args, callbackContext);
            return true;
        } else if (action.equals("SaveToGallery")) {
            saveToGallery(action, args, callbackContext);
            return true;
        }

        return false;
    }

    @Override
    public void onPause(boolean multitasking) {
        super.onPause(multitasking);
        this.releaseAudioManager();
        this.hideRecordingNotification();
    }

    @Override
    public Object onMessage(String id, Object data) {
        if (id.equals("backToPreviousPage") || id.equals("goToScreen")) {
            this.releaseAudioManager();
            this.hideRecordingNotification();
        }

        return super.onMessage(id, data);
    }


    /**
     * Only the image target, output path and max size, and the video output path, are saved.
     * These are what sendCaptureImageResponse and the video result need if the activity is
     * recreated while the camera or the recorder is open. Quality and the gallery flags fall back
     * to their field defaults.
     */
    @Override
    public Bundle onSaveInstanceState() {
        Bundle state = new Bundle();
        state.putString(EXTRA_IMAGE_TARGET, mImageTarget);
        state.putString(EXTRA_OUTPUT_IMAGE_PATH, mOutputImagePath);
        state.putInt(EXTRA_IMAGE_MAX_SIZE, mImageMaxSize);
        state.putString(EXTRA_OUTPUT_VIDEO_PATH, mOutputVideoPath);
        return state;
    }

    @Override
    public void onRestoreStateForActivityResult(Bundle state, CallbackContext callbackContext) {
        // Rebinds the callback context Cordova supplies after recreation so the capture result
        // still reaches JavaScript. getString returns null for a missing key, leaving a null path,
        // while the max size defaults to 0, which skips compression.
        super.onRestoreStateForActivityResult(state, callbackContext);
        this.callbackContext = callbackContext;
        mImageTarget = state.getString(EXTRA_IMAGE_TARGET);
        mOutputImagePath = state.getString(EXTRA_OUTPUT_IMAGE_PATH);
        mImageMaxSize = state.getInt(EXTRA_IMAGE_MAX_SIZE, 0);
        mOutputVideoPath = state.getString(EXTRA_OUTPUT_VIDEO_PATH);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if ((requestCode == IMAGE_SYSTEM_CAPTURE_CODE) || (requestCode == IMAGE_CUSTOM_CAPTURE_CODE)) {
            if (resultCode == Activity.RESULT_OK) {
                // The rotation in degrees defaults to 0 when the camera returns no intent or no
                // "degrees" extra. It is echoed in the response and is not applied to the file
                // here.
                float degrees = 0f;
                if (intent != null) {
                    degrees = intent.getFloatExtra("degrees", 0f);
                }
                sendCaptureImageResponse(requestCode, degrees);
            } else {
                sendNullOrNoResult(callbackContext);
            }
        } else if (requestCode == AUDIO_RECORD_CODE) {
            // AudioCaptureActivity returns the file path, duration and size as extras, which are
            // forwarded to JavaScript unchanged as a RecordAudioResponse.
            if (resultCode == Activity.RESULT_OK) {
                if ((intent != null) && (intent.getExtras() != null)){
                    String filePath = intent.getStringExtra("filePath");
                    int audioDuration = intent.getIntExtra("audioDuration", 0);
                    long fileSize = intent.getLongExtra("fileSize", 0);

                    RecordAudioResponse response = new RecordAudioResponse(filePath, audioDuration, fileSize);
                    try {
                        JSONObject responseJson = getJsonObject(response);
                        this.callbackContext.success(responseJson);
                    } catch (JSONException e) {
                        error(this.callbackContext, "GetAudioFromRecorder", e);
                    }
                } else {
                    sendNullOrNoResult(callbackContext);
                }
            } else {
                // On a failed or cancelled recording, the activity's error code, when present, is
                // only logged. JavaScript still receives the same null or no result as a plain
                // cancel.
                if ((intent != null) && (intent.getExtras() != null)) {
                    AudioCaptureActivity.ErrorCode errorCode = (AudioCaptureActivity.ErrorCode)intent.getSerializableExtra("errorCode");
                    AMPLogManager.error("GetAudioFromRecorder error: " + errorCode.name());
                }
                sendNullOrNoResult(callbackContext);
            }
        } else if (requestCode == VIDEO_CAPTURE_CODE) {
            if (resultCode == Activity.RESULT_OK) {
                try {
                    // mOutputVideoPath was set by getVideoFromCamera or restored from the saved
                    // state. A successful result with no file at that path is reported as
                    // FileNotFound.
                    if (FilesUtil.exists(mOutputVideoPath)) {
                        sendCaptureVideoResponse(mOutputVideoPath);
                    } else {
                        sendErrorResponse(callbackContext, MediaError.FileNotFound.value, "File not found");
                    }
                } catch (Exception e) {
                    error(callbackContext, "GetVideoFromCamera", e);
                }
            } else {
                sendNullOrNoResult(callbackContext);
            }
        } else if ((requestCode == OPEN_GALLERY_IMAGE_CODE) || (requestCode == OPEN_GALLERY_AUDIO_CODE) || (requestCode == OPEN_GALLERY_VIDEO_CODE)) {
            if (resultCode == Activity.RESULT_OK) {
                if (intent != null) {
                    sendGalleryResponse(intent, requestCode);
                }
            } else {
                sendNullOrNoResult(callbackContext);
            }
        } else if (requestCode == CODE_REQUEST_APPLICATION_SETTINGS) {
            // The user has come back from the settings screen, so the permission is checked again.
            // The parked request is replayed only if it is now granted. Otherwise no result is
            // sent.
            if (mCurrentPermissionRequestCode == CODE_PERMISSION_GET_IMAGE) {
                if (hasCameraPermission()) {
                    getImageFromCamera(callbackContext, mGetImageFromCameraRequest);
                } else {
                    sendNoResult(callbackContext);
                }
            } else if (mCurrentPermissionRequestCode == CODE_PERMISSION_GET_VIDEO) {
                if (hasCameraPermission()) {
                    getVideoFromCamera(callbackContext, mGetVideoFromCameraRequest);
                } else {
                    sendNoResult(callbackContext);
                }
            } else if (mCurrentPermissionRequestCode == CODE_PERMISSION_RECORD_AUDIO) {
                if (hasAudioPermission()) {
                    try {
                        startRecordingAudio(callbackContext, mRecordAudioRequest);
                    } catch (IOException e) {
                        error(callbackContext, "StartRecordingAudio", e);
                    }
                } else {
                    sendNoResult(callbackContext);
                }
            } else if (mCurrentPermissionRequestCode == CODE_PERMISSION_GET_AUDIO_FROM_RECORDER) {
                if (hasAudioPermission()) {
                    getAudioFromRecorder(callbackContext, mRecordAudioRequest);
                } else {
                    sendNoResult(callbackContext);
                }
            } else if (mCurrentPermissionRequestCode == CODE_PERMISSION_GET_IMAGE_FROM_GALLERY) {
                if (hasStoragePermission()) {
                    getImageFromGallery(callbackContext, mGalleryImageRequest);
                } else {
                    sendNoResult(callbackContext);
                }
            } else if (mCurrentPermissionRequestCode == CODE_PERMISSION_GET_VIDEO_FROM_GALLERY) {
                if (hasStoragePermission()) {
                    getVideoFromGallery(mGalleryVideoRequest);
                } else {
                    sendNoResult(callbackContext);
                }
            } else if (mCurrentPermissionRequestCode == CODE_PERMISSION_GET_AUDIO_FROM_GALLERY) {
                if (hasStoragePermission()) {
                    getAudioFromGallery(mGalleryAudioRequest);
                } else {
                    sendNoResult(callbackContext);
                }
            }
        }
        else {
            // Codes not listed above belong to no request of this plugin and get an empty
            // no-result reply.
            sendNoResult();
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onRequestPermissionResult(int requestCode, String[] permissions, int[] grantResults) {
        // Each entry is matched by permission name, then by request code, to choose the parked
        // request to replay. grantResults[0] decides granted or denied. A denial replies with no
        // result.
        for (int i = 0; i < permissions.length; i++) {
            if (permissions[i].equals(Manifest.permission.CAMERA)) {
                if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    if (requestCode == CODE_PERMISSION_GET_IMAGE) {
                        getImageFromCamera(callbackContext, mGetImageFromCameraRequest);
                    } else if (requestCode == CODE_PERMISSION_GET_VIDEO) {
                        getVideoFromCamera(callbackContext, mGetVideoFromCameraRequest);
                    }
                } else {
                    sendNoResult(callbackContext);
                }
            } else if (permissions[i].equals(Manifest.permission.RECORD_AUDIO)) {
                if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    if (requestCode == CODE_PERMISSION_RECORD_AUDIO) {
                        try {
                            startRecordingAudio(callbackContext, mRecordAudioRequest);
                        } catch (IOException e) {
                            error(callbackContext, "StartRecordingAudio", e);
                        }
                    } else if (requestCode == CODE_PERMISSION_GET_AUDIO_FROM_RECORDER) {
                        getAudioFromRecorder(callbackContext, mRecordAudioRequest);
                    }
                } else {
                    sendNoResult(callbackContext);
                }
            } else if (permissions[i].equals(Manifest.permission.READ_EXTERNAL_STORAGE)) {
                if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    if (requestCode == CODE_PERMISSION_GET_IMAGE_FROM_GALLERY) {
                        getImageFromGallery(callbackContext, mGalleryImageRequest);
                    } else if (requestCode == CODE_PERMISSION_GET_VIDEO_FROM_GALLERY) {
                        getVideoFromGallery(mGalleryVideoRequest);
                    } else if (requestCode == CODE_PERMISSION_GET_AUDIO_FROM_GALLERY) {
                        getAudioFromGallery(mGalleryAudioRequest);
                    }
                } else {
                    sendNoResult(callbackContext);
                }
            }
        }

        Global.logPermission(permissions, grantResults);
    }

    /**
     * Image
     */

    private class GetImageFromCameraRequest {
        private String target;
        private int quality;
        private int maxSize;
        private boolean customCamera;
        private boolean saveToGallery;
        private boolean notifyOnCancel;

        public GetImageFromCameraRequest(String target, int quality, int maxSize, boolean customCamera, boolean saveToGallery, boolean notifyOnCancel) {
            this.target = target;
            this.quality = quality;
            this.maxSize = maxSize;
            this.customCamera = customCamera;
            this.saveToGallery = saveToGallery;
            this.notifyOnCancel = notifyOnCancel;
        }

        public String getTarget() {
            return target;
        }

        public void setTarget(String target) {
            this.target = target;
        }

        public int getQuality() {
            return quality;
        }

        public void setQuality(int quality) {
            this.quality = quality;
        }

        public int getMaxSize() {
            return maxSize;
        }

        public void setMaxSize(int maxSize) {
            this.maxSize = maxSize;
        }

        public boolean isCustomCamera() {
            return customCamera;
        }

        public void setCustomCamera(boolean customCamera) {
            this.customCamera = customCamera;
        }

        public boolean isSaveToGallery() {
            return saveToGallery;
        }

        public void setSaveToGallery(boolean saveToGallery) {
            this.saveToGallery = saveToGallery;
        }

        public boolean isNotifyOnCancel() {
            return notifyOnCancel;
        }

        public void setNotifyOnCancel(boolean notifyOnCancel) {
            this.notifyOnCancel = notifyOnCancel;
        }
    }

    /**
     * Common response for gallery picks, serialized with getJsonObject. The size is in KB because
     * every producer calls FilesUtil.getFileSize with SIZE_KB.
     */
    private class GalleryResponse {
        private String path;
        private long size;

        public GalleryResponse(String path, long size) {
            this.path = path;
            this.size = size;
        }

        public String getPath() {
            return path;
        }

        public void setPath(String path) {
            this.path = path;
        }

        public long getSize() {
            return size;
        }

        public void setSize(long size) {
            this.size = size;
        }
    }

    /**
     * Adds the caller's target string, echoed back unchanged so JavaScript can tell which element
     * requested the image.
     */
    private class GalleryImageResponse extends GalleryResponse {
        private String target;

        public GalleryImageResponse(String path, long size, String target) {
            super(path, size);
            this.target = target;
        }

        public String getTarget() {
            return target;
        }

        public void setTarget(String target) {
            this.target = target;
        }
    }

    /**
     * Gallery image options. maxSize at or below 0 skips compression, and quality at or below 0
     * becomes 80 in getImageFromGallery.
     */
    private class GalleryImageRequest {
        private String target;
        private int maxSize;
        private int quality;
        private boolean notifyOnCancel;
        private boolean isMultiSelection;

        public GalleryImageRequest(String target, int maxSize, int quality, boolean notifyOnCancel, boolean isMultiSelection) {
            this.target = target;
            this.maxSize = maxSize;
            this.quality = quality;
            this.notifyOnCancel = notifyOnCancel;
            this.isMultiSelection = isMultiSelection;
        }

        public String getTarget() {
            return target;
        }

        public void setTarget(String target) {
            this.target = target;
        }

        public int getMaxSize() {
            return maxSize;
        }

        public void setMaxSize(int maxSize) {
            this.maxSize = maxSize;
        }

        public int getQuality() {
            return quality;
        }

        public void setQuality(int quality) {
            this.quality = quality;
        }

        public boolean isNotifyOnCancel() {
            return notifyOnCancel;
        }

        public void setNotifyOnCancel(boolean notifyOnCancel) {
            this.notifyOnCancel = notifyOnCancel;
        }

        public boolean isMultiSelection() {
            return isMultiSelection;
        }

        public void setMultiSelection(boolean multiSelection) {
            isMultiSelection = multiSelection;
        }
    }

    /**
     * Camera image response that also echoes the rotation reported by the custom camera's result
     * intent, or 0 otherwise.
     */
    private class GetImageFromCameraResponse extends GalleryImageResponse {
        private float degrees;

        public GetImageFromCameraResponse(String path, long size, String target, float degrees) {
            super(path, size, target);
            this.degrees = degrees;
        }
    }

    private void getImageFromCamera(final String action, final JSONArray args, final CallbackContext callbackContext) {
        // Parsing and the permission check run off the WebView thread. Without an argument the
        // request is null, so the previous m* options are kept. When the camera permission is
        // missing, the request is parked and the reply comes later from the permission or settings
        // path.
        cordova.getThreadPool().execute(new Runnable() {
            public void run() {
                try {
                    GetImageFromCameraRequest request = null;
                    if (args.length() > 0) {
                        String data = args.getString(0);
                        request = JsonHelper.fromJson(data, GetImageFromCameraRequest.class);
                    }
                    if (hasCameraPermission()) {
                        getImageFromCamera(callbackContext, request);
                    } else {
                        mGetImageFromCameraRequest = request;
                        mCurrentPermissionRequestCode = CODE_PERMISSION_GET_IMAGE;
                        requestCameraPermission(CODE_PERMISSION_GET_IMAGE);
                    }
                } catch (Exception e) {
                    error(callbackContext, action, e);
                }
            }
        });
    }

    /**
     * Copies the request into the shared fields, then launches a camera that writes to a fresh
     * temporary file. The file is named from the current time in milliseconds, for example
     * "<tempDir><millis>.jpg". If Path.getTemporaryDir returns null, no camera is launched and
     * nothing is sent.
     */
    private void getImageFromCamera(CallbackContext callbackContext, GetImageFromCameraRequest request) {
        boolean isCustomCamera = false;
        if (request != null) {
            mImageTarget = request.getTarget();
            mImageMaxSize = request.getMaxSize();
            // A quality of 0 or below falls back to 80, as on the gallery path below.
            mImageQuality = (request.getQuality() > 0) ? request.getQuality() : 80;
            isCustomCamera = request.isCustomCamera();
            mSaveToGallery = request.isSaveToGallery();
            mNotifyOnCancel = request.isNotifyOnCancel();
        }

        // mOutputImagePath must be set before the launch because sendCaptureImageResponse reads
        // it, and onSaveInstanceState saves it, while the camera is open.
        String outPath = Path.getTemporaryDir();
        if (outPath != null) {
            FilesUtil.createDirectory(outPath, false, true);
            outPath += String.valueOf(System.currentTimeMillis()) + ".jpg";
            mOutputImagePath = outPath;
            if (isCustomCamera) {
                this.captureImageFromCustomCamera(outPath);
            } else {
                this.captureImageFromSystemCamera(outPath);
            }
        }
    }

    private void getImageFromGallery(final String action, final JSONArray args, final CallbackContext callbackContext) {
        cordova.getThreadPool().execute(new Runnable() {
            public void run() {
                try {
                    GalleryImageRequest request = null;
                    if (args.length() > 0) {
                        String data = args.getString(0);
                        request = JsonHelper.fromJson(data, GalleryImageRequest.class);
                    }
                    if (hasStoragePermission()) {
                        getImageFromGallery(callbackContext, request);
                    } else {
                        mGalleryImageRequest = request;
                        mCurrentPermissionRequestCode = CODE_PERMISSION_GET_IMAGE_FROM_GALLERY;
                        requestStoragePermission(CODE_PERMISSION_GET_IMAGE_FROM_GALLERY);
                    }
                } catch (Exception e) {
                    error(callbackContext, action, e);
                }
            }
        });
    }

    /**
     * Copies the gallery options into the shared fields that getGalleryResponse and
     * sendGalleryResponse read when MediaActivity returns, then opens the picker.
     */
    private void getImageFromGallery(CallbackContext callbackContext, GalleryImageRequest request) {
        if (request != null) {
            mImageTarget = request.getTarget();
            mImageMaxSize = request.getMaxSize();
            mImageQuality = (request.getQuality() > 0) ? request.getQuality() : 80;
            mNotifyOnCancel = request.isNotifyOnCancel();
            mIsMultiSelection = request.isMultiSelection();
        }

        // Media type 1: image
        openGallery(1, mIsMultiSelection);
    }

    private class OpenImageRequest {
        private String path;

        public OpenImageRequest(String path) {
            this.path = path;
        }

        public String getPath() {
            if ((path != null) && (path.startsWith("file://"))) {
                return path.replaceFirst("file://", "");
            } else {
                return path;
            }
        }

        public void setPath(String path) {
            this.path = path;
        }
    }

    private void openImage(final String action, final JSONArray args, final CallbackContext callbackContext) {
        // Replies with insufficient parameters when no argument is given. A null request or null
        // path gets GenericError with a message from checkRequest. Parsing failures go to error.
        cordova.getThreadPool().execute(new Runnable() {
            public void run() {
                try {
                    if (args.length() > 0) {
                        String data = args.getString(0);
                        OpenImageRequest request = JsonHelper.fromJson(data, OpenImageRequest.class);
                        RequestCheckResult result = checkRequest(request);
                        if (result.isValid()) {
                            openImage(callbackContext, request);
                        } else {
                            sendErrorResponse(callbackContext, result.getErrorCode(), result.getErrorMessage());
                        }
                    } else {
                        sendInsuficientParams(callbackContext);
                    }
                } catch (Exception e) {
                    error(callbackContext, action, e);
                }
            }
        });
    }

    /**
     * The viewer is started without waiting for it, so success means only that the file existed
     * and the activity was launched.
     */
    private void openImage(CallbackContext callbackContext, OpenImageRequest request) {
        if (FilesUtil.exists(request.getPath())) {
            openImage(request.getPath());
            callbackContext.success();
        } else {
            sendErrorResponse(callbackContext, MediaError.FileNotFound.value);
        }
    }

    /**
     * Video
     */

    private class GetVideoFromCameraRequest {
        private boolean customCamera;
        private int maxTimeSD;
        private int maxSizeSD;
        private int maxTimeHD;
        private int maxSizeHD;
        private boolean withCompression;
        private boolean saveToGallery;
        private boolean notifyOnCancel;

        public GetVideoFromCameraRequest(boolean saveToGallery) {
            this.saveToGallery = saveToGallery;
        }

        public boolean isSaveToGallery() {
            return saveToGallery;
        }

        public boolean isCustomCamera() {
            return customCamera;
        }

        public int getMaxTimeSD() {
            return maxTimeSD;
        }

        public int getMaxSizeSD() {
            return maxSizeSD;
        }

        public int getMaxTimeHD() {
            return maxTimeHD;
        }

        public int getMaxSizeHD() {
            return maxSizeHD;
        }

        public boolean isWithCompression() {
            return withCompression;
        }

        public boolean isNotifyOnCancel() {
            return notifyOnCancel;
        }
    }

    /**
     * Adds the duration in seconds, computed from the MediaFile duration divided by 1000.
     */
    private class GalleryVideoResponse extends GalleryResponse {
        private int duration;

        public GalleryVideoResponse(String path, long size, int duration) {
            super(path, size);
            this.duration = duration;
        }

        public int getDuration() {
            return duration;
        }

        public void setDuration(int duration) {
            this.duration = duration;
        }
    }

    /**
     * Adds the fixed MAX_VIDEO_SIZE_IN_KB limit, which is reported to JavaScript and not enforced.
     */
    private class GetVideoFromCameraResponse extends GalleryVideoResponse {
        private int sizeLimit;

        public GetVideoFromCameraResponse(String path, long size, int duration, int sizeLimit) {
            super(path, size, duration);
            this.sizeLimit = sizeLimit;
        }

        public int getSizeLimit() {
            return sizeLimit;
        }

        public void setSizeLimit(int sizeLimit) {
            this.sizeLimit = sizeLimit;
        }
    }

    /**
     * Gallery video options. compressQuality outside 1 to 3 disables compression, and hideDialog
     * suppresses the compression progress bar.
     */
    private class GalleryVideoRequest {
        private boolean notifyOnCancel;
        private boolean isMultiSelection;
        private int compressQuality;
        private boolean hideDialog;

        public boolean isNotifyOnCancel() {
            return notifyOnCancel;
        }

        public boolean isMultiSelection() {
            return isMultiSelection;
        }

        public int getCompressQuality() {
            return compressQuality;
        }

        public boolean isHideDialog() {
            return hideDialog;
        }
    }

    private void getVideoFromCamera(final String action, final JSONArray args, final CallbackContext callbackContext) {
        cordova.getThreadPool().execute(new Runnable() {
            public void run() {
                try {
                    GetVideoFromCameraRequest request = null;
                    if (args.length() > 0) {
                        String data = args.getString(0);
                        request = JsonHelper.fromJson(data, GetVideoFromCameraRequest.class);
                    }
                    if (hasCameraPermission()) {
                        getVideoFromCamera(callbackContext, request);
                    } else {
                        mGetVideoFromCameraRequest = request;
                        mCurrentPermissionRequestCode = CODE_PERMISSION_GET_VIDEO;
                        requestCameraPermission(CODE_PERMISSION_GET_VIDEO);
                    }
                } catch (Exception e) {
                    error(callbackContext, action, e);
                }
            }
        });
    }

    /**
     * A fresh output path is chosen for every capture. The system video camera is used when there
     * is no request, the custom camera is not asked for, or the device runs below Lollipop.
     * Otherwise CameraVideoActivity receives the limits and compression flag.
     */
    private void getVideoFromCamera(CallbackContext callbackContext, GetVideoFromCameraRequest request) {
        if (request != null) {
            mSaveToGallery = request.isSaveToGallery();
            mNotifyOnCancel = request.isNotifyOnCancel();
        }

        mOutputVideoPath = this.getVideoFilePath();
        if ((request == null) || (!request.isCustomCamera()) || (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)) {
            captureVideo(mOutputVideoPath);
        } else {
            captureVideo(mOutputVideoPath, request.getMaxTimeSD(), request.getMaxSizeSD(), request.getMaxTimeHD(), request.getMaxSizeHD(), request.isWithCompression());
        }
    }

    private void getVideoFromGallery(final String action, final JSONArray args, final CallbackContext callbackContext) {
        cordova.getThreadPool().execute(new Runnable() {
            public void run() {
                try {
                    GalleryVideoRequest request = null;
                    if (args.length() > 0) {
                        String data = args.getString(0);
                        request = JsonHelper.fromJson(data, GalleryVideoRequest.class);
                    }
                    if (hasStoragePermission()) {
                        getVideoFromGallery(request);
                    } else {
                        mGalleryVideoRequest = request;
                        mCurrentPermissionRequestCode = CODE_PERMISSION_GET_VIDEO_FROM_GALLERY;
                        requestStoragePermission(CODE_PERMISSION_GET_VIDEO_FROM_GALLERY);
                    }
                } catch (Exception e) {
                    error(callbackContext, action, e);
                }
            }
        });
    }

    /**
     * Copies the video gallery options into the fields getVideoGalleryResponse reads after the
     * picker returns, then opens the picker.
     */
    private void getVideoFromGallery(GalleryVideoRequest request) {
        if (request != null) {
            mNotifyOnCancel = request.isNotifyOnCancel();
            mIsMultiSelection = request.isMultiSelection();
            mVideoCompressQuality = request.getCompressQuality();
            mVideoGalleryHideDialog = request.isHideDialog();
        }

        // Media type 3: video
        openGallery(3, mIsMultiSelection);
    }

    private class OpenVideoRequest {
        private String path;

        public OpenVideoRequest(String path) {
            this.path = path;
        }

        public String getPath() {
            if ((path != null) && (path.startsWith("file://"))) {
                return path.replaceFirst("file://", "");
            } else {
                return path;
            }
        }

        public void setPath(String path) {
            this.path = path;
        }
    }

    private void openVideo(final String action, final JSONArray args, final CallbackContext callbackContext) {
        cordova.getThreadPool().execute(new Runnable() {
            public void run() {
                try {
                    if (args.length() > 0) {
                        String data = args.getString(0);
                        OpenVideoRequest request = JsonHelper.fromJson(data, OpenVideoRequest.class);
                        RequestCheckResult result = checkRequest(request);
                        if (result.isValid()) {
                            openVideo(callbackContext, request);
                        } else {
                            sendErrorResponse(callbackContext, result.getErrorCode(), result.getErrorMessage());
                        }
                    } else {
                        sendInsuficientParams(callbackContext);
                    }
                } catch (Exception e) {
                    error(callbackContext, action, e);
                }
            }
        });
    }

    private void openVideo(CallbackContext callbackContext, OpenVideoRequest request) {
        if (FilesUtil.exists(request.getPath())) {
            openVideo(request.getPath());
            callbackContext.success();
        } else {
            sendErrorResponse(callbackContext, MediaError.FileNotFound.value);
        }
    }

    /**
     * Rejects a null request or a null path, after stripping, with GenericError. Whether the file
     * exists is checked later by openVideo.
     */
    private RequestCheckResult checkRequest(OpenVideoRequest request) {
        if (request == null) {
            return new RequestCheckResult(false, CommonError.GenericError.value, "Null request");
        }

        if (request.getPath() == null) {
            return new RequestCheckResult(false, CommonError.GenericError.value, "Null path");
        }

        return new RequestCheckResult(true, CommonError.None.value);
    }

    /**
     * Audio
     */

    private class RecordAudioRequest {
        private int format;
        private int encoder;
        private int maxTime;

        public static final int DEFAULT_FORMAT = MediaRecorder.OutputFormat.THREE_GPP;
        public static final int DEFAULT_ENCODER = MediaRecorder.AudioEncoder.AMR_NB;

        public RecordAudioRequest() {
            format = DEFAULT_FORMAT;
            encoder = DEFAULT_ENCODER;
            maxTime = 0;
        }

        public RecordAudioRequest(int format, int encoder, int maxTime) {
            this.format = format;
            this.encoder = encoder;
            this.maxTime = maxTime;
        }

        public int getFormat() {
            return format;
        }

        public void setFormat(int format) {
            this.format = format;
        }

        public int getEncoder() {
            return encoder;
        }

        public void setEncoder(int encoder) {
            this.encoder = encoder;
        }

        public int getMaxTime() {
            return maxTime;
        }

        public void setMaxtime(int maxTime) {
            this.maxTime = maxTime;
        }
    }

    /**
     * Gallery audio options, only the cancel reply mode and whether several files may be picked.
     */
    private class GalleryAudioRequest {
        private boolean notifyOnCancel;
        private boolean isMultiSelection;

        public boolean isNotifyOnCancel() {
            return notifyOnCancel;
        }

        public boolean isMultiSelection() {
            return isMultiSelection;
        }
    }

    /**
     * Recording result with the duration in seconds and the size in KB.
     */
    private class RecordAudioResponse {
        private String path;
        private int duration;
        private long size;

        public RecordAudioResponse(String path, int duration, long size) {
            this.path = path;
            this.duration = duration;
            this.size = size;
        }

        public String getPath() {
            return path;
        }

        public void setPath(String path) {
            this.path = path;
        }

        public int getDuration() {
            return duration;
        }

        public void setDuration(int duration) {
            this.duration = duration;
        }

        public long getSize() {
            return size;
        }

        public void setSize(long size) {
            this.size = size;
        }
    }

    /**
     * Gallery audio response with the duration in seconds.
     */
    private class GalleryAudioResponse extends GalleryResponse {
        private int duration;

        public GalleryAudioResponse(String path, long size, int duration) {
            super(path, size);
            this.duration = duration;
        }

        public int getDuration() {
            return duration;
        }

        public void setDuration(int duration) {
            this.duration = duration;
        }
    }

    private void getAudioFromRecorder(final String action, final JSONArray args, final CallbackContext callbackContext) {
        // Starts from the default request and replaces it with the parsed one when an argument is
        // given. A missing microphone permission parks it under
        // CODE_PERMISSION_GET_AUDIO_FROM_RECORDER.
        cordova.getThreadPool().execute(new Runnable() {
            public void run() {
                try {
                    RecordAudioRequest request = new RecordAudioRequest();
                    if (args.length() > 0) {
                        String data = args.getString(0);
                        request = JsonHelper.fromJson(data, RecordAudioRequest.class);
                    }

                    if (hasAudioPermission()) {
                        getAudioFromRecorder(callbackContext, request);
                    } else {
                        mRecordAudioRequest = request;
                        mCurrentPermissionRequestCode = CODE_PERMISSION_GET_AUDIO_FROM_RECORDER;
                        requestAudioPermission(CODE_PERMISSION_GET_AUDIO_FROM_RECORDER);
                    }
                } catch (Exception e) {
                    error(callbackContext, action, e);
                }
            }
        });
    }

    /**
     * Validation runs only after a microphone is found, and any format or encoder error is sent
     * without launching. maxTime is given in seconds and converted to milliseconds for the
     * activity, so 30 becomes 30000. AUDIO_RECORD_CODE routes the result back to onActivityResult.
     */
    private void getAudioFromRecorder(CallbackContext callbackContext, RecordAudioRequest request) {
        if (hasMicrophone()) {
            try {
                checkRecordAudioRequestParams(request);
            } catch (MediaException e) {
                sendErrorResponse(callbackContext, e.getError().value);
                return;
            }

            Intent intent = new Intent(getActivity(), AudioCaptureActivity.class);
            intent.putExtra("directory", Path.getTemporaryDir());
            intent.putExtra("audioFormat", request.getFormat());
            intent.putExtra("audioEncoder", request.getEncoder());
            intent.putExtra("maxTime", TimeUnit.SECONDS.toMillis(request.getMaxTime()));
            cordova.startActivityForResult(this, intent, AUDIO_RECORD_CODE);
        } else {
            sendErrorResponse(callbackContext, MediaError.MicroPhoneNotFound.value);
        }
    }

    private void getAudioFromGallery(final String action, final JSONArray args, final CallbackContext callbackContext) {
        cordova.getThreadPool().execute(new Runnable() {
            public void run() {
                try {
                    GalleryAudioRequest request = null;
                    if (args.length() > 0) {
                        String data = args.getString(0);
                        request = JsonHelper.fromJson(data, GalleryAudioRequest.class);
                    }

                    if (hasStoragePermission()) {
                        getAudioFromGallery(request);
                    } else {
                        mGalleryAudioRequest = request;
                        mCurrentPermissionRequestCode = CODE_PERMISSION_GET_AUDIO_FROM_GALLERY;
                        requestStoragePermission(CODE_PERMISSION_GET_AUDIO_FROM_GALLERY);
                    }
                } catch (Exception e) {
                    error(callbackContext, action, e);
                }
            }
        });
    }

    /**
     * Copies the audio gallery flags into the shared fields, then opens the picker for audio.
     */
    private void getAudioFromGallery(GalleryAudioRequest request) {
        if (request != null) {
            mNotifyOnCancel = request.isNotifyOnCancel();
            mIsMultiSelection = request.isMultiSelection();
        }

        // Media type 2: audio
        openGallery(2, mIsMultiSelection);
    }

    private class OpenAudioRequest {
        private String path;

        public OpenAudioRequest(String path) {
            this.path = path;
        }

        public String getPath() {
            if ((path != null) && (path.startsWith("file://"))) {
                return path.replaceFirst("file://", "");
            } else {
                return path;
            }
        }

        public void setPath(String path) {
            this.path = path;
        }
    }

    private void openAudio(final String action, final JSONArray args, final CallbackContext callbackContext) {
        cordova.getThreadPool().execute(new Runnable() {
            public void run() {
                try {
                    if (args.length() > 0) {
                        String data = args.getString(0);
                        OpenAudioRequest request = JsonHelper.fromJson(data, OpenAudioRequest.class);
                        RequestCheckResult result = checkRequest(request);
                        if (result.isValid()) {
                            openAudio(callbackContext, request);
                        } else {
                            sendErrorResponse(callbackContext, result.getErrorCode(), result.getErrorMessage());
                        }
                    } else {
                        sendInsuficientParams(callbackContext);
                    }
                } catch (Exception e) {
                    error(callbackContext, action, e);
                }
            }
        });
    }

    private void openAudio(CallbackContext callbackContext, OpenAudioRequest request) {
        if (FilesUtil.exists(request.getPath())) {
            openAudio(request.getPath());
            callbackContext.success();
        } else {
            sendErrorResponse(callbackContext, MediaError.FileNotFound.value);
        }
    }

    private class PlayAudioRequest {
        private String path;

        public PlayAudioRequest(String path) {
            this.path = path;
        }

        public String getPath() {
            if ((path != null) && (path.startsWith("file://"))) {
                return path.replaceFirst("file://", "");
            } else {
                return path;
            }
        }

        public void setPath(String path) {
            this.path = path;
        }
    }

    private void startRecordingAudio(final String action, final JSONArray args, final CallbackContext callbackContext) {
        // Same argument and permission handling as getAudioFromRecorder, but it records in place
        // through AudioManager instead of opening AudioCaptureActivity.
        cordova.getThreadPool().execute(new Runnable() {
            public void run() {
                try {
                    RecordAudioRequest request = new RecordAudioRequest();
                    if (args.length() > 0) {
                        String data = args.getString(0);
                        request = JsonHelper.fromJson(data, RecordAudioRequest.class);
                    }

                    if (hasAudioPermission()) {
                        startRecordingAudio(callbackContext, request);
                    } else {
                        mRecordAudioRequest = request;
                        mCurrentPermissionRequestCode = CODE_PERMISSION_RECORD_AUDIO;
                        requestAudioPermission(CODE_PERMISSION_RECORD_AUDIO);
                    }
                } catch (Exception e) {
                    error(callbackContext, action, e);
                }
            }
        });
    }

    /**
     * Any current player or recorder is released first, which deletes an unfinished recording. The
     * temporary directory is created if needed and the request validated. A new AudioManager then
     * records from the MIC source into "<tempDir><millis><ext>". Success is sent as soon as
     * recording starts, and the file arrives later with StopRecordingAudio.
     */
    private void startRecordingAudio(CallbackContext callbackContext, RecordAudioRequest request) throws IllegalStateException, IOException {
        if (hasMicrophone()) {
            this.releaseAudioManager();

            String outPath = Path.getTemporaryDir();
            if (!FilesUtil.exists(outPath)) {
                FilesUtil.createDirectory(outPath, false, true);
            }

            try {
                checkRecordAudioRequestParams(request);
            } catch (MediaException e) {
                sendErrorResponse(callbackContext, e.getError().value);
                return;
            }

            String filePath = getFilePath(outPath, request.getFormat());
            mAudioMgr = new AudioManager();
            mAudioMgr.startRecording(MediaRecorder.AudioSource.MIC, request.getFormat(), request.getEncoder(), filePath);
            this.showRecordingNotification();
            callbackContext.success();
        } else {
            sendErrorResponse(callbackContext, MediaError.MicroPhoneNotFound.value);
        }
    }

    /**
     * The recording notification is hidden in the finally block, so it disappears even when
     * stopping fails or nothing was recording.
     */
    private void stopRecordingAudio(final String action, final JSONArray args, final CallbackContext callbackContext) {
        cordova.getThreadPool().execute(new Runnable() {
            public void run() {
                try {
                    stopRecordingAudio(callbackContext);
                } catch (Exception e) {
                    error(callbackContext, action, e);
                } finally {
                    hideRecordingNotification();
                }
            }
        });
    }

    /**
     * Stops the recorder, then reads the duration metadata in milliseconds and truncates it to
     * whole seconds, so 2999 ms gives 2. The file size is in KB. The response takes the path
     * before releaseAudioManager, because release sets mAudioMgr to null.
     */
    private void stopRecordingAudio(CallbackContext callbackContext) throws IllegalStateException, IOException, JSONException {
        if ((mAudioMgr != null) && (mAudioMgr.isRecording())) {
            mAudioMgr.stopRecording();

            String filePath = mAudioMgr.getFilePath();
            String audioDurationTimeMs = MediaHelper.extractMetadata(mAudioMgr.getFilePath(), MediaMetadataRetriever.METADATA_KEY_DURATION);
            int audioDuration = (int)TimeUnit.MILLISECONDS.toSeconds(Integer.parseInt(audioDurationTimeMs));
            long fileSize = FilesUtil.getFileSize(filePath, FilesUtil.SIZE_KB);

            RecordAudioResponse response = new RecordAudioResponse(mAudioMgr.getFilePath(), audioDuration, fileSize);
            this.releaseAudioManager();

            JSONObject jsonObject = getJsonObject(response);
            callbackContext.success(jsonObject);
        } else {
            sendErrorResponse(callbackContext, MediaError.NotRecording.value);
        }
    }

    private void startPlayingAudio(final String action, final JSONArray args, final CallbackContext callbackContext) {
        // No argument-count check is made here. With no argument, JSONArray.getString(0) throws a
        // JSONException, which is reported through error.
        cordova.getThreadPool().execute(new Runnable() {
            public void run() {
                try {
                    String data = args.getString(0);
                    PlayAudioRequest request = JsonHelper.fromJson(data, PlayAudioRequest.class);
                    startPlayingAudio(callbackContext, request);
                } catch (Exception e) {
                    error(callbackContext, action, e);
                }
            }
        });
    }

    /**
     * Releases any earlier player or recorder before creating a new one. A FileNotFoundException
     * from startPlaying becomes a FileNotFound reply. Any other failure releases the manager and
     * is rethrown to the caller's error handler. Success is sent once playback has started.
     */
    private void startPlayingAudio(CallbackContext callbackContext, PlayAudioRequest request) throws Exception {
        if (FilesUtil.exists(request.getPath())) {
            this.releaseAudioManager();

            mAudioMgr = new AudioManager();

            try {
                mAudioMgr.startPlaying(request.getPath());
            } catch(FileNotFoundException e) {
                // On a missing file only the error is sent.
                this.releaseAudioManager();
                sendErrorResponse(callbackContext, MediaError.FileNotFound.value);
                return;
            } catch(Exception e) {
                this.releaseAudioManager();
                throw e;
            }

            callbackContext.success();
        } else {
            sendErrorResponse(callbackContext, MediaError.FileNotFound.value);
        }
    }

    private void stopPlayingAudio(final String action, final JSONArray args, final CallbackContext callbackContext) {
        cordova.getThreadPool().execute(new Runnable() {
            public void run() {
                try {
                    stopPlayingAudio(callbackContext);
                } catch (Exception e) {
                    error(callbackContext, action, e);
                }
            }
        });
    }

    /**
     * Reports NotPlaying when there is no manager or it is not playing. Otherwise it stops,
     * releases and replies with success.
     */
    private void stopPlayingAudio(CallbackContext callbackContext) throws IllegalStateException, IOException, JSONException {
        if ((mAudioMgr != null) && mAudioMgr.isPlaying()) {
            mAudioMgr.stopPlaying();
            this.releaseAudioManager();
            callbackContext.success();
        } else {
            sendErrorResponse(callbackContext, MediaError.NotPlaying.value);
        }
    }

    /**
     * Same null-request and null-path checks as the video overload, for OpenAudioRequest.
     */
    private RequestCheckResult checkRequest(OpenAudioRequest request) {
        if (request == null) {
            return new RequestCheckResult(false, CommonError.GenericError.value, "Null request");
        }

        if (request.getPath() == null) {
            return new RequestCheckResult(false, CommonError.GenericError.value, "Null path");
        }

        return new RequestCheckResult(true, CommonError.None.value);
    }

    private class SaveToGalleryRequest {
        String path;

        public String getPath() {
            return path;
        }
    }

    /**
     * Save to gallery
     */

    private void saveToGallery(final String action, final JSONArray args, final CallbackContext callbackContext) {
        // Replies with insufficient parameters when no argument is given. Otherwise the request is
        // parsed and handed to saveToGallery on the thread pool.
        cordova.getThreadPool().execute(new Runnable() {
            public void run() {
                try {
                    if (args.length() > 0) {
                        String data = args.getString(0);
                        SaveToGalleryRequest request = JsonHelper.fromJson(data, SaveToGalleryRequest.class);
                        saveToGallery(callbackContext, request);
                    } else {
                        sendInsuficientParams(callbackContext);
                    }
                } catch (Exception e) {
                    error(callbackContext, action, e);
                }
            }
        });
    }

    /**
     * The media type is taken from the MIME type for the file's extension. An extension mapping to
     * "image/..." is saved as type 1 and one mapping to "video/..." as type 3. Audio, unknown or
     * unmapped extensions get InvalidMimeType with the MIME type, possibly null, in the message.
     */
    private void saveToGallery(CallbackContext callbackContext, SaveToGalleryRequest request) throws Exception {
        String mediaPath = request.getPath();
        if (FilesUtil.exists(mediaPath)) {
            String extension = FilesUtil.getFileExtension(mediaPath);
            MimeTypeMap mime = MimeTypeMap.getSingleton();
            String mimeType = mime.getMimeTypeFromExtension(extension);
            if ((mimeType != null) && mimeType.startsWith("image/")) {
                saveToGallery(mediaPath, 1);
                callbackContext.success();
            } else if ((mimeType != null) && mimeType.startsWith("video/")) {
                saveToGallery(mediaPath, 3);
                callbackContext.success();
            } else {
                sendErrorResponse(callbackContext, MediaError.InvalidMimeType.value, "Invalid mime type: " + mimeType);
            }
        } else {
            sendErrorResponse(callbackContext, MediaError.FileNotFound.value, "File not found");
        }
    }

    /**
     * General methods
     */

    private void captureImageFromSystemCamera(String outPath) {
        Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

        File photo = new File(outPath);
        cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, FilesUtil.getUriForFile(getActivity().getApplicationContext(), photo));

        showProgressDialog(LanguageManager.getText("Camera"), LanguageManager.getText("OpeningCamera"));

        // Start the camera activity
        try {
            cordova.startActivityForResult(this, cameraIntent, IMAGE_SYSTEM_CAPTURE_CODE);
            dismissProgressDialog();
        } catch (Exception e) {
            dismissProgressDialog();
            captureImageFromCustomCamera(outPath);
        }
    }

    /**
     * The custom camera receives the output path, the JPEG quality and localized UI texts. Its
     * result comes back under IMAGE_CUSTOM_CAPTURE_CODE.
     */
    private void captureImageFromCustomCamera(String outPath) {
        showProgressDialog(LanguageManager.getText("Camera"), LanguageManager.getText("OpeningCamera"));

        Intent cameraIntent = new Intent(getActivity(), CameraActivity.class);
        cameraIntent.putExtra("imagePath", outPath);
        cameraIntent.putExtra("imageQuality", mImageQuality);
        cameraIntent.putExtra("texts", getCameraTexts());

        // Start the camera activity
        cordova.startActivityForResult(this, cameraIntent, IMAGE_CUSTOM_CAPTURE_CODE);

        dismissProgressDialog();
    }

    /**
     * Runs on the thread pool because decoding and re-encoding large bitmaps is slow. The steps
     * are optional compression, then rotation or re-encoding, an optional gallery copy, a
     * thumbnail, and finally the JSON reply with the size in KB.
     */
    private void sendCaptureImageResponse(int requestCode, float degrees) {
        cordova.getThreadPool().execute(new Runnable() {
            public void run() {
                try {
                    // The EXIF orientation is read before compressImage and written back after it
                    // because compression may rewrite the file without it. rotateImage, for the
                    // system camera, reads that tag to decide the rotation.
                    if (mImageMaxSize > 0) {
                        ExifInterface exif = new ExifInterface(mOutputImagePath);
                        String ori = exif.getAttribute(ExifInterface.TAG_ORIENTATION);
                        compressImage(mOutputImagePath, mImageMaxSize);

                        exif = new ExifInterface(mOutputImagePath);
                        exif.setAttribute(ExifInterface.TAG_ORIENTATION, ori);
                        exif.saveAttributes();
                    }

                    // System camera images are rotated by their EXIF orientation while being
                    // re-encoded. Custom camera images are only re-encoded at mImageQuality.
                    if ((requestCode == IMAGE_SYSTEM_CAPTURE_CODE)) {
                        rotateImage(mOutputImagePath, mImageQuality);
                    } else {
                        saveImage(mOutputImagePath, mImageQuality);
                    }

                    if (mSaveToGallery) {
                        saveToGallery(mOutputImagePath, 1);
                    }

                    ImageHelper.saveThumbnail(mOutputImagePath);

                    long fileSize = FilesUtil.getFileSize(mOutputImagePath, FilesUtil.SIZE_KB);
                    GetImageFromCameraResponse response = new GetImageFromCameraResponse(mOutputImagePath, fileSize, mImageTarget, degrees);
                    JSONObject jsonObject = getJsonObject(response);

                    callbackContext.success(jsonObject);
                    System.gc();
                } catch (Exception e) {
                    error(callbackContext, "GetImageFromCamera", e);
                }
            }
        });
    }

    /**
     * MediaActivity returns the picked files as a parcelable list. Multi-selection replies with a
     * JSON array. Single selection replies with the first entry only. An empty or missing list
     * gets FileNotFound, and any processing failure gets GenericError with the exception message.
     */
    private void sendGalleryResponse(final Intent data, final int requestCode) {
        cordova.getThreadPool().execute(new Runnable() {
            public void run() {
                try {
                    ArrayList<MediaFile> mediaFiles = data.getParcelableArrayListExtra(MediaActivity.EXTRA_FILES);
                    if ((mediaFiles != null) && (mediaFiles.size() > 0)) {
                        int mediaType = getMediaType(requestCode);
                        GalleryResponse[] response = getGalleryResponse(mediaFiles, mediaType);
                        if (mIsMultiSelection) {
                            JSONArray jsonArray = getJsonArray(response);
                            callbackContext.success(jsonArray);
                        } else {
                            JSONObject jsonObject = getJsonObject(response[0]);
                            callbackContext.success(jsonObject);
                        }
                    } else {
                        sendErrorResponse(MediaError.FileNotFound.value, "Files not found");
                    }
                } catch (Exception e) {
                    sendErrorResponse(CommonError.GenericError.value, e.getMessage());
                }
            }
        });
    }

    // Media types: 1 image, 2 audio, 3 video
    private int getMediaType(int requestCode) {
        int mediaType = 1;
        if (requestCode == OPEN_GALLERY_AUDIO_CODE) {
            mediaType = 2;
        } else if (requestCode == OPEN_GALLERY_VIDEO_CODE) {
            mediaType = 3;
        }
        return mediaType;
    }

    /**
     * Chooses the per-type builder using the options saved when the picker was opened. An unknown
     * type yields an empty array.
     */
    private GalleryResponse[] getGalleryResponse(ArrayList<MediaFile> mediaFiles, int mediaType) throws Exception {
        GalleryResponse[] response;

        if (mediaType == 1) {
            response = getImageGalleryResponse(mediaFiles, mImageTarget, mImageMaxSize, mImageQuality);

        } else if (mediaType == 2) {
            response = getAudioGalleryResponse(mediaFiles);

        } else if (mediaType == 3) {
            response = getVideoGalleryResponse(mediaFiles, mVideoCompressQuality, mVideoGalleryHideDialog);

        } else {
            response = new GalleryResponse[0];
        }

        return response;
    }

    /**
     * Processes up to five images in parallel. Results are added as each task finishes, so the
     * array follows completion order, not selection order. A failing task stores its exception and
     * calls shutdownNow, which interrupts running tasks and drops queued ones. After waiting up to
     * five minutes the stored exception is rethrown.
     */
    private GalleryImageResponse[] getImageGalleryResponse(ArrayList<MediaFile> mediaFiles, String target, int maxSize, int quality) throws Exception {
        List<GalleryImageResponse> galleryImageResponse = Collections.synchronizedList(new ArrayList<GalleryImageResponse>());

        ThreadPoolExecutor executor = (ThreadPoolExecutor) Executors.newFixedThreadPool(5);
        final Exception[] exception = {null};
        for (final MediaFile mediaFile : mediaFiles) {
            Runnable runnable = () -> {
                try {
                    GalleryImageResponse imageGalleryResponse = getImageGalleryResponse(mediaFile, target, maxSize, quality);
                    galleryImageResponse.add(imageGalleryResponse);
                } catch (Exception e) {
                    exception[0] = e;
                    executor.shutdownNow();
                }
            };
            executor.execute(runnable);
        }
        executor.shutdown();
        try {
            executor.awaitTermination(5, TimeUnit.MINUTES);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        dismissProgressDialog();
        if (exception[0] != null) {
            throw exception[0];
        }

        return galleryImageResponse.toArray(new GalleryImageResponse[galleryImageResponse.size()]);
    }

    /**
     * Works on a temporary copy so the picked original is never modified. The returned path and
     * size refer to the copy.
     */
    private GalleryImageResponse getImageGalleryResponse(MediaFile mediaFile, String target, int maxSize, int quality) throws Exception {
        String newPath = FilesManager.copyFileToTemp(mediaFile.getData());

        // compressImage does nothing when maxSize is 0 or negative, but saveImage still re-encodes
        // at the requested quality (80 when the request omits it).
        this.compressImage(newPath, maxSize);
        this.saveImage(newPath, quality);
        ImageHelper.saveThumbnail(newPath);

        long fileSize = FilesUtil.getFileSize(newPath, FilesUtil.SIZE_KB);
        return new GalleryImageResponse(newPath, fileSize, target);
    }

    /**
     * Same parallel pattern as the image version, up to five tasks. Each audio file is only copied
     * and measured, so the result order follows task completion.
     */
    private GalleryAudioResponse[] getAudioGalleryResponse(ArrayList<MediaFile> mediaFiles) throws Exception {
        List<GalleryAudioResponse> galleryAudioResponse = Collections.synchronizedList(new ArrayList<GalleryAudioResponse>());

        ThreadPoolExecutor executor = (ThreadPoolExecutor) Executors.newFixedThreadPool(5);
        final Exception[] exception = {null};
        for (final MediaFile mediaFile : mediaFiles) {
            Runnable runnable = () -> {
                try {
                    GalleryAudioResponse response = getAudioGalleryResponse(mediaFile);
                    galleryAudioResponse.add(response);
                } catch (Exception e) {
                    exception[0] = e;
                    executor.shutdownNow();
                }
            };
            executor.execute(runnable);
        }
        executor.shutdown();
        try {
            executor.awaitTermination(5, TimeUnit.MINUTES);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        dismissProgressDialog();
        if (exception[0] != null) {
            throw exception[0];
        }

        return galleryAudioResponse.toArray(new GalleryAudioResponse[galleryAudioResponse.size()]);
    }

    /**
     * The duration is the MediaFile duration divided by 1000, as the image code divides by
     * TimeUnit.SECONDS.toMillis(1). It assumes the picker supplied a MediaHelper.AudioFile for
     * audio picks.
     */
    private GalleryAudioResponse getAudioGalleryResponse(MediaFile mediaFile) throws IOException {
        String path = FilesManager.copyFileToTemp(mediaFile.getData());

        long fileSize = FilesUtil.getFileSize(path, FilesUtil.SIZE_KB);
        int duration = Math.round(((MediaHelper.AudioFile)mediaFile).getDuration() / TimeUnit.SECONDS.toMillis(1));
        return new GalleryAudioResponse(path, fileSize, duration);
    }

    /**
     * When compressQuality is 1 to 3, up to five videos are compressed in parallel. The progress
     * bar shows the mean of the per-file percentages, so two files at 40 and 100 show (40 + 100) /
     * 2 = 70. Any other quality copies the files one by one with no compression and no dialog.
     */
    private GalleryVideoResponse[] getVideoGalleryResponse(ArrayList<MediaFile> mediaFiles, int compressQuality, boolean hideDialog) throws Exception {
        List<GalleryVideoResponse> galleryVideoResponse = Collections.synchronizedList(new ArrayList<GalleryVideoResponse>());

        if ((compressQuality >= COMPRESS_QUALITY_HIGH) && (compressQuality <= COMPRESS_QUALITY_LOW)) {
            ThreadPoolExecutor executor = (ThreadPoolExecutor) Executors.newFixedThreadPool(5);
            if (!hideDialog) {
                showProgressBarDialog(LanguageManager.getText("Video"), LanguageManager.getText("CompressingVideo"), null);
            }
            final float[] percents = new float[mediaFiles.size()];
            final Exception[] exception = {null};
            for (int i = 0; i < mediaFiles.size(); i++) {
                MediaFile mediaFile = mediaFiles.get(i);
                final int fileIndex = i;
                Runnable runnable = () -> {
                    try {
                        GalleryVideoResponse response = getVideoGalleryResponse(mediaFile, compressQuality, new VideoCompress.CompressListener() {
                            @Override
                            public void onStart() {
                                percents[fileIndex] = 0;
                            }

                            @Override
                            public void onSuccess() {
                                percents[fileIndex] = 100;
                            }

                            @Override
                            public void onFail() {
                            }

                            @Override
                            public void onProgress(float percent) {
                                if (!hideDialog) {
                                    percents[fileIndex] = percent;
                                    float sum = 0;
                                    for (float value : percents) {
                                        sum += value;
                                    }
                                    int output = (int)(sum / percents.length);
                                    updateProgressBarValue(output);
                                }
                            }
                        });
                        galleryVideoResponse.add(response);
                    } catch (Exception e) {
                        exception[0] = e;
                        executor.shutdownNow();
                    }
                };
                executor.execute(runnable);
            }
            executor.shutdown();
            try {
                executor.awaitTermination(5, TimeUnit.MINUTES);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            if (!hideDialog) {
                dismissProgressDialog();
            }
            if (exception[0] != null) {
                throw exception[0];
            }
        } else {
            for (MediaFile mediaFile : mediaFiles) {
                GalleryVideoResponse response = getVideoGalleryResponse(mediaFile);
                galleryVideoResponse.add(response);
            }
        }

        return galleryVideoResponse.toArray(new GalleryVideoResponse[galleryVideoResponse.size()]);
    }

    /**
     * The source is first copied to the temporary path. Its rotation metadata is read from the
     * original, and the compression task writes from the original into the temporary path. get()
     * blocks this worker thread until compression finishes, so the thumbnail and size reflect the
     * compressed file.
     */
    private GalleryVideoResponse getVideoGalleryResponse(MediaFile mediaFile, int compressQuality, VideoCompress.CompressListener compressListener) throws IOException, ExecutionException, InterruptedException {
        String newPath = FilesManager.copyFileToTemp(mediaFile.getData());
        MediaMetadataRetriever metadataRetriever = new MediaMetadataRetriever();
        metadataRetriever.setDataSource(mediaFile.getData());
        String rotation = metadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION);
        metadataRetriever.release();

        VideoCompress.VideoCompressTask task = new VideoCompress.VideoCompressTask(compressListener, compressQuality);
        task.execute(mediaFile.getData(), newPath, rotation).get();

        ImageHelper.saveThumbnail(newPath);

        long fileSize = FilesUtil.getFileSize(newPath, FilesUtil.SIZE_KB);
        int duration = Math.round(((MediaHelper.VideoFile)mediaFile).getDuration() / TimeUnit.SECONDS.toMillis(1));
        return new GalleryVideoResponse(newPath, fileSize, duration);
    }

    /**
     * Uncompressed variant: copies the video to a temporary file, saves a thumbnail and reports
     * the copy's size and duration.
     */
    private GalleryVideoResponse getVideoGalleryResponse(MediaFile mediaFile) throws IOException {
        String newPath = FilesManager.copyFileToTemp(mediaFile.getData());
        ImageHelper.saveThumbnail(newPath);

        long fileSize = FilesUtil.getFileSize(newPath, FilesUtil.SIZE_KB);
        int duration = Math.round(((MediaHelper.VideoFile)mediaFile).getDuration() / TimeUnit.SECONDS.toMillis(1));
        return new GalleryVideoResponse(newPath, fileSize, duration);
    }

    /**
     * A maxSize of 0 or below leaves the file untouched. Otherwise the image is resized with
     * MAX_IMAGE_SIZE and then compressed toward maxSize. The catch only rethrows, so the finally
     * block can always dismiss the progress dialog.
     */
    private void compressImage(String path, int maxSize) throws Exception {
        if (maxSize > 0) {

            // Compress image
            showProgressDialog(LanguageManager.getText("Image"), LanguageManager.getText("CompressingImage"));
            try {

                ImageHelper.resizeImage(path, MAX_IMAGE_SIZE);
                ImageHelper.compressImage(path, maxSize, QUALITY_REDUCE_FACTOR, MIN_QUALITY_IMAGE);

            } catch (Exception e) {
                throw e;
            } finally {
                dismissProgressDialog();
            }
        }
    }

    /**
     * Failures are only logged, so a capture whose rotation fails is still reported with the
     * unrotated image. The bitmap is recycled after saving to free its memory sooner.
     */
    private void rotateImage(String path, int quality) {
        try {
            ExifInterface exif = new ExifInterface(path);
            String or = exif.getAttribute(ExifInterface.TAG_ORIENTATION);
            int rotation = ImageHelper.getRotation(or);

            Bitmap b = BitmapFactory.decodeFile(path);
            b = ImageHelper.rotateImage(b, rotation);
            ImageHelper.saveImage(path, b, Bitmap.CompressFormat.JPEG, quality);
            b.recycle();
        } catch(Exception e) {
            // Log error
            e.printStackTrace();
            AMPLogManager.warn(Global.getStackTraceLog("Rotate image", e));
        }
    }

    /**
     * Decodes the file and overwrites it as JPEG at the given quality. Callers rely on this to
     * apply the requested quality even when no compression ran.
     */
    private void saveImage(String path, int quality) throws IOException {
        Bitmap b = BitmapFactory.decodeFile(path);
        ImageHelper.saveImage(path, b, Bitmap.CompressFormat.JPEG, quality);
        b.recycle();
    }

    /**
     * Opens the in-app picker and maps the media type to the gallery request code so
     * onActivityResult can recognise the result. An unknown type leaves the code at 0, which
     * onActivityResult answers with no result.
     */
    private void openGallery(int mediaType, boolean isMultiSelection) {
        Intent intent = new Intent(getActivity(), MediaActivity.class);
        intent.putExtra(MediaActivity.EXTRA_MEDIA_TYPE, mediaType);
        intent.putExtra(MediaActivity.EXTRA_MULTISELECTION, isMultiSelection);

        int requestCode = 0;
        if (mediaType == 1) {
            requestCode = OPEN_GALLERY_IMAGE_CODE;
        } else if (mediaType == 2) {
            requestCode = OPEN_GALLERY_AUDIO_CODE;
        } else if (mediaType == 3) {
            requestCode = OPEN_GALLERY_VIDEO_CODE;
        }
        cordova.startActivityForResult(this, intent, requestCode);
    }

    /**
     * Shows a single image in GalleryFileActivity. The localized message is passed for the case
     * where the activity cannot display it.
     */
    private void openImage(String path) {
        Intent intent = new Intent(getActivity(), GalleryFileActivity.class);
        ArrayList<String> list = new ArrayList<String>();
        list.add(path);
        intent.putStringArrayListExtra("imagePathsList", list);
        intent.putExtra("noImagesMessage", LanguageManager.getText("CannotShowImage"));
        getActivity().startActivity(intent);
    }

    private RequestCheckResult checkRequest(OpenImageRequest request) {
        if (request == null) {
            return new RequestCheckResult(false, CommonError.GenericError.value, "Null request");
        }

        if (request.getPath() == null) {
            return new RequestCheckResult(false, CommonError.GenericError.value, "Null path");
        }

        return new RequestCheckResult(true, CommonError.None.value);
    }

    /**
     * Localized strings passed to CameraActivity as the "texts" extra, under the keys that
     * activity reads.
     */
    private HashMap<String, String> getCameraTexts() {
        HashMap<String, String> texts = new HashMap<>();

        texts.put("ResolutionText", LanguageManager.getText("CameraResolution"));
        texts.put("FlashText", LanguageManager.getText("CameraFlash"));
        texts.put("SavingPhotoMessageText", LanguageManager.getText("SavingPhotoMessage"));
        texts.put("SavingPhotoTitleText", LanguageManager.getText("SavingPhotoTitle"));
        texts.put("SettingsText", LanguageManager.getText("CameraSettings"));

        return texts;
    }

    /**
     * Asks the system video camera to write to the given file through a URI from
     * FilesUtil.getUriForFile.
     */
    private void captureVideo(String outputFilePath) {
        Intent intent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);

        File video = new File(outputFilePath);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, FilesUtil.getUriForFile(getActivity().getApplicationContext(), video));

        cordova.startActivityForResult(this, intent, VIDEO_CAPTURE_CODE);
    }

    /**
     * CameraVideoActivity receives the directory, with a trailing "/", and the file name
     * separately. Each limit is added only when positive, so a 0 leaves the activity's own default
     * in effect.
     */
    private void captureVideo(String outputFilePath, int maxTimeSD, int maxSizeSD, int maxTimeHD, int maxSizeHD, boolean requestCompression) {
        Intent intent = new Intent(getActivity(), CameraVideoActivity.class);

        File video = new File(outputFilePath);
        intent.putExtra("outputFilePath", video.getParent() + "/");
        intent.putExtra("outputFileName", video.getName());

        if (maxTimeSD > 0) {
            intent.putExtra("maxTimeSD", maxTimeSD);
        }

        if (maxSizeSD > 0) {
            intent.putExtra("maxSizeSD", maxSizeSD);
        }

        if (maxTimeHD > 0) {
            intent.putExtra("maxTimeHD", maxTimeHD);
        }

        if (maxSizeHD > 0) {
            intent.putExtra("maxSizeHD", maxSizeHD);
        }

        intent.putExtra("requestCompression", requestCompression);

        cordova.startActivityForResult(this, intent, VIDEO_CAPTURE_CODE);
    }

    /**
     * Opens the video in any installed viewer. The read-URI grant lets that app read the file
     * behind the URI from FilesUtil.getUriForFile.
     */
    private void openVideo(String outputFilePath) {
        Intent intent = new Intent(Intent.ACTION_VIEW);

        File video = new File(outputFilePath);
        intent.setDataAndType(FilesUtil.getUriForFile(getActivity().getApplicationContext(), video), "video/*");
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

        getActivity().startActivity(intent);
    }

    /**
     * Creates the temporary directory if needed and returns "<tempDir><millis>.mp4", appending
     * directly to the directory path.
     */
    private String getVideoFilePath() {
        String outPath = Path.getTemporaryDir();
        if (!FilesUtil.exists(outPath)) {
            FilesUtil.createDirectory(outPath, false);
        }
        return outPath.concat(String.valueOf(System.currentTimeMillis()) + ".mp4");
    }

    /**
     * Copies the video to the gallery when requested and saves a thumbnail. The duration metadata
     * is truncated from milliseconds to whole seconds and the size is given in KB before replying.
     */
    private void sendCaptureVideoResponse(String path) throws Exception {
        if (mSaveToGallery) {
            saveToGallery(path, 3);
        }

        ImageHelper.saveThumbnail(path);

        String durationTimeMs = MediaHelper.extractMetadata(path, MediaMetadataRetriever.METADATA_KEY_DURATION);
        int duration = (int)TimeUnit.MILLISECONDS.toSeconds(Integer.parseInt(durationTimeMs));
        long fileSize = FilesUtil.getFileSize(path, FilesUtil.SIZE_KB);
        GetVideoFromCameraResponse response = new GetVideoFromCameraResponse(path, fileSize, duration, MAX_VIDEO_SIZE_IN_KB);
        JSONObject jsonObject = getJsonObject(response);

        callbackContext.success(jsonObject);
    }

    /**
     * Playback is simply stopped, but a recording in progress is stopped and its file deleted, so
     * interrupting a recording discards it. In every case the field is cleared so the next start
     * creates a new manager.
     */
    private void releaseAudioManager() {
        if (mAudioMgr != null) {
            if (mAudioMgr.isPlaying()) {
                mAudioMgr.stopPlaying();
            } else if (mAudioMgr.isRecording()) {
                mAudioMgr.stopRecording();
                FilesUtil.deleteFile(mAudioMgr.getFilePath());
            }
            mAudioMgr = null;
        }
    }

    /**
     * Checks the microphone hardware feature, not the permission.
     */
    private boolean hasMicrophone() {
        PackageManager pm = getActivity().getPackageManager();
        return pm.hasSystemFeature(PackageManager.FEATURE_MICROPHONE);
    }

    /**
     * Joins the directory and file name with no separator, so the directory must already end with
     * one, as Path.getTemporaryDir's value is assumed to.
     */
    private String getFilePath(String directory, int format) {
        return directory + String.valueOf(System.currentTimeMillis()) + getExtensionByOutputFormat(format);
    }

    /**
     * Returns file extension by output format
     */
    private String getExtensionByOutputFormat(int format) {
        // Both AMR formats share the .amr extension, and any format not listed, including the
        // remaining accepted ones, falls back to .aac.
        switch(format) {
            case MediaRecorder.OutputFormat.MPEG_4:
                return MPEG4_FILE_EXTENSION;
            case MediaRecorder.OutputFormat.THREE_GPP:
                return THREGPP_FILE_EXTENSION;
            case MediaRecorder.OutputFormat.AMR_NB:
            case MediaRecorder.OutputFormat.AMR_WB:
                return AMR_FILE_EXTENSION;
            default:
                return AAC_FILE_EXTENSION;
        }
    }

    /**
     * Formats below 0, above 6, or equal to 5 are rejected, and 0 is replaced by THREE_GPP.
     * Encoders outside 0 to 5 are rejected, and 0 is replaced by AMR_NB. The request is changed in
     * place, so callers must read format and encoder only after this check.
     */
    private void checkRecordAudioRequestParams(RecordAudioRequest request) throws MediaException {
        int outputFormat = request.getFormat();
        if ((outputFormat < 0) || (outputFormat > 6) || (outputFormat == 5)) {
            throw new MediaException(MediaError.FormatNotSupported);
        } else if (outputFormat == 0) {
            request.setFormat(MediaRecorder.OutputFormat.THREE_GPP);
        }

        int encoder = request.getEncoder();
        if ((encoder < 0) || (encoder > 5)) {
            throw new MediaException((MediaError.EncoderNotSupported));
        } else {
            if (encoder == 0) {
                request.setEncoder(MediaRecorder.AudioEncoder.AMR_NB);
            }
        }
    }

    /**
     * Ongoing, non-auto-cancel notification on the "Recording" channel. It uses id 1000, which
     * hideRecordingNotification cancels.
     */
    private void showRecordingNotification() {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(getActivity(), "Recording");
        builder.setSmallIcon(R.drawable.ic_stat_notify_recording)
                .setContentTitle(LanguageManager.getText("StatRecordingTitle"))
                .setContentText(LanguageManager.getText("StatRecordingText"))
                .setTicker(LanguageManager.getText("StatRecordingTicker"))
                .setAutoCancel(false)
                .setColor(getResources().getColor(R.color.notification_recording))
                .setOngoing(true)
                ;

        NotificationManager notificationManager = (NotificationManager) getActivity().getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.notify(1000, builder.build());
    }

    /**
     * Cancels notification id 1000. Cancelling when none is shown has no effect, so onPause and
     * onMessage may call it freely.
     */
    private void hideRecordingNotification() {
        NotificationManager notificationManager = (NotificationManager) getActivity().getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancel(1000);
    }

    /**
     * setFlags replaces any existing flags with the read-URI grant, which the viewer app needs to
     * open the file URI.
     */
    private void openAudio(String path) {
        Intent intent = new Intent(Intent.ACTION_VIEW);

        File file = new File(path);
        intent.setDataAndType(FilesUtil.getUriForFile(getActivity().getApplicationContext(), file), "audio/*");
        intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

        getActivity().startActivity(intent);
    }

    /**
     * A missing source file does nothing. Otherwise the file is copied into the app's gallery
     * directory under its own name. Only images (1) and videos (3) are then registered with
     * MediaHelper.insertMedia, so other types are just copied.
     */
    private void saveToGallery(String mediaPath, int mediaType) throws Exception {
        File media = new File(mediaPath);
        if (media.exists()) {
            String galleryFolderPath = Path.getGalleryDir(getActivity().getApplicationContext());
            if (!FilesUtil.exists(galleryFolderPath)) {
                FilesUtil.createDirectory(galleryFolderPath, false, false);
            }
            String fileName = media.getName();
            String copyPath = galleryFolderPath + fileName;
            FilesUtil.copyFile(mediaPath, copyPath);
            // Only images (1) and videos (3) are registered in the media store
            if (mediaType == 1) {
                MediaHelper.insertMedia(getActivity().getContentResolver(), copyPath, fileName, "", mediaType);
            } else if (mediaType == 3) {
                MediaHelper.insertMedia(getActivity().getContentResolver(), copyPath, fileName, "", mediaType);
            }
        }
    }

    private boolean hasCameraPermission() {
        return hasPermission(Manifest.permission.CAMERA);
    }

    /**
     * Runs on the UI thread because it builds a dialog. The never-ask dialog opens the settings
     * screen with CODE_REQUEST_APPLICATION_SETTINGS, which onActivityResult later handles.
     */
    private void requestCameraPermission(int code) {
        getActivity().runOnUiThread(new Runnable() {
            public void run() {
                AlertDialog neverAskDialog = getNeverAskPermissionDialog(LanguageManager.getText("NeverAskCameraPermissionTitle"), LanguageManager.getText("NeverAskCameraPermissionMessage"), CODE_REQUEST_APPLICATION_SETTINGS);
                requestPermission(Manifest.permission.CAMERA, code, null, neverAskDialog);
            }
        });
    }

    private boolean hasAudioPermission() {
        return hasPermission(Manifest.permission.RECORD_AUDIO);
    }

    /**
     * Same flow as the camera request, for RECORD_AUDIO, with the microphone never-ask texts.
     */
    private void requestAudioPermission(int code) {
        getActivity().runOnUiThread(new Runnable() {
            public void run() {
                AlertDialog neverAskDialog = getNeverAskPermissionDialog(LanguageManager.getText("NeverAskMicrophonePermissionTitle"), LanguageManager.getText("NeverAskMicrophonePermissionMessage"), CODE_REQUEST_APPLICATION_SETTINGS);
                requestPermission(Manifest.permission.RECORD_AUDIO, code, null, neverAskDialog);
            }
        });
    }

    private boolean hasStoragePermission() {
        return hasPermission(Manifest.permission.READ_EXTERNAL_STORAGE);
    }

    /**
     * Same flow as the camera request, for READ_EXTERNAL_STORAGE, which all three gallery pickers
     * require.
     */
    private void requestStoragePermission(int code) {
        getActivity().runOnUiThread(new Runnable() {
            public void run() {
                AlertDialog neverAskDialog = getNeverAskPermissionDialog(LanguageManager.getText("NeverAskStoragePermissionTitle"), LanguageManager.getText("NeverAskStoragePermissionMessage"), CODE_REQUEST_APPLICATION_SETTINGS);
                requestPermission(Manifest.permission.READ_EXTERNAL_STORAGE, code, null, neverAskDialog);
            }
        });
    }

    /**
     * When the request set notifyOnCancel, JavaScript gets an explicit null result on cancel.
     * Otherwise it gets no result.
     */
    private void sendNullOrNoResult(CallbackContext callbackContext) {
        if (mNotifyOnCancel) {
            sendNullResult(callbackContext);
        } else {
            sendNoResult(callbackContext);
        }
    }
}
