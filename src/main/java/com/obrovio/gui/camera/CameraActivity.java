package com.obrovio.gui.camera;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.hardware.Camera;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.Button;

import com.obrovio.core.R;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.List;

/**
 * Photo camera writing one JPEG to "imagePath" at "imageQuality" (default 80). "texts" carries the
 * labels (ResolutionText, FlashText, SavingPhotoMessageText, SavingPhotoTitleText, SettingsText);
 * missing ones come from the resources. RESULT_OK returns "degrees", the rotation of the shot.
 */
@SuppressWarnings("deprecation")
public class CameraActivity extends Activity implements SurfaceHolder.Callback {

    private static final int DEFAULT_IMAGE_QUALITY = 80;

    private Camera mCamera;
    private final int mCameraId = 0;
    private String mImagePath;
    private int mImageQuality;
    private HashMap<String, String> mTexts;
    private SurfaceHolder mHolder;
    private ProgressDialog mSavingDialog;

    @Override
    @SuppressWarnings("unchecked")
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_camera);

        Intent intent = getIntent();
        mImagePath = intent.getStringExtra("imagePath");
        // Passed straight to setJpegQuality, which takes values from 1 to 100.
        mImageQuality = intent.getIntExtra("imageQuality", DEFAULT_IMAGE_QUALITY);
        mTexts = (HashMap<String, String>) intent.getSerializableExtra("texts");
        // Without a "texts" extra every label falls back to its string resource.
        if (mTexts == null) {
            mTexts = new HashMap<>();
        }

        SurfaceView preview = findViewById(R.id.camera_preview);
        mHolder = preview.getHolder();
        mHolder.addCallback(this);

        Button captureButton = findViewById(R.id.camera_capture);
        captureButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                takePicture();
            }
        });

        Button settingsButton = findViewById(R.id.camera_settings);
        settingsButton.setText(getLabel("SettingsText", R.string.camera_settings));
        settingsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showSettings();
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        try {
            // The camera is opened in onResume and released in onPause, so it is held only while
            // the activity is in the foreground. If opening fails, Camera.open throws a
            // RuntimeException and the activity ends with RESULT_CANCELED.
            mCamera = Camera.open(mCameraId);
            Camera.Parameters parameters = mCamera.getParameters();
            parameters.setJpegQuality(mImageQuality);
            mCamera.setParameters(parameters);
            mCamera.setDisplayOrientation(getRotationDegrees());
            // The surface may not exist yet on the first resume. In that case surfaceCreated
            // starts the preview later.
            if (mHolder.getSurface() != null && mHolder.getSurface().isValid()) {
                startPreview();
            }
        } catch (RuntimeException e) {
            setResult(RESULT_CANCELED);
            finish();
        }
    }

    @Override
    protected void onPause() {
        if (mCamera != null) {
            // mCamera is set to null after release, so takePicture and showSettings do nothing
            // until the next resume.
            mCamera.stopPreview();
            mCamera.release();
            mCamera = null;
        }
        super.onPause();
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // This callback can run before onResume opens the camera. startPreview ignores a null
        // camera.
        startPreview();
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        startPreview();
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        if (mCamera != null) {
            mCamera.stopPreview();
        }
    }

    private void startPreview() {
        if (mCamera != null) {
            try {
                // Stopping first makes repeated calls from surfaceChanged harmless. The preview is
                // rebound to the current surface each time.
                mCamera.stopPreview();
                mCamera.setPreviewDisplay(mHolder);
                mCamera.startPreview();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    private void takePicture() {
        if (mCamera == null) {
            return;
        }
        // The rotation is captured at the moment of the shot, so turning the device while the file
        // is saved does not change the returned value.
        final float degrees = getRotationDegrees();
        mCamera.takePicture(null, null, new Camera.PictureCallback() {
            @Override
            public void onPictureTaken(final byte[] data, Camera camera) {
                // Indeterminate and not cancelable. The dialog stays until onPostExecute dismisses
                // it.
                mSavingDialog = ProgressDialog.show(CameraActivity.this, getLabel("SavingPhotoTitleText", R.string.camera_saving_photo_title), getLabel("SavingPhotoMessageText", R.string.camera_saving_photo_message), true, false);
                new SaveTask(degrees).execute(data);
            }
        });
    }

    private class SaveTask extends AsyncTask<byte[], Void, Boolean> {
        private final float degrees;

        SaveTask(float degrees) {
            this.degrees = degrees;
        }

        @Override
        protected Boolean doInBackground(byte[]... data) {
            // Writes the camera's JPEG bytes unchanged and overwrites any existing file. No
            // rotation is applied; the caller gets the rotation through "degrees".
            try (FileOutputStream out = new FileOutputStream(mImagePath)) {
                out.write(data[0]);
                return true;
            } catch (IOException e) {
                e.printStackTrace();
                return false;
            }
        }

        @Override
        protected void onPostExecute(Boolean saved) {
            mSavingDialog.dismiss();
            if (saved) {
                Intent result = new Intent();
                // Put as a float, so the caller must read it with getFloatExtra.
                result.putExtra("degrees", degrees);
                setResult(RESULT_OK, result);
            } else {
                setResult(RESULT_CANCELED);
            }
            finish();
        }
    }

    private void showSettings() {
        if (mCamera == null) {
            return;
        }
        String[] items = {getLabel("ResolutionText", R.string.camera_resolution), getLabel("FlashText", R.string.camera_flash)};
        new AlertDialog.Builder(this)
                .setTitle(getLabel("SettingsText", R.string.camera_settings))
                .setItems(items, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Index 0 is the resolution item. Any other index is the flash item,
                        // matching the items array.
                        if (which == 0) {
                            showResolutions();
                        } else {
                            showFlashModes();
                        }
                    }
                })
                .show();
    }

    private void showResolutions() {
        final List<Camera.Size> sizes = mCamera.getParameters().getSupportedPictureSizes();
        if (sizes == null || sizes.isEmpty()) {
            return;
        }
        String[] items = new String[sizes.size()];
        for (int i = 0; i < sizes.size(); i++) {
            items[i] = sizes.get(i).width + " x " + sizes.get(i).height;
        }
        new AlertDialog.Builder(this)
                .setTitle(getLabel("ResolutionText", R.string.camera_resolution))
                .setItems(items, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Parameters are read again at click time, so the JPEG quality and flash
                        // settings already applied are kept.
                        Camera.Parameters parameters = mCamera.getParameters();
                        parameters.setPictureSize(sizes.get(which).width, sizes.get(which).height);
                        mCamera.setParameters(parameters);
                    }
                })
                .show();
    }

    private void showFlashModes() {
        final List<String> modes = mCamera.getParameters().getSupportedFlashModes();
        if (modes == null || modes.isEmpty()) {
            return;
        }
        new AlertDialog.Builder(this)
                .setTitle(getLabel("FlashText", R.string.camera_flash))
                .setItems(modes.toArray(new String[0]), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Same as for resolution: the current parameters are re-read so the other
                        // settings are preserved.
                        Camera.Parameters parameters = mCamera.getParameters();
                        parameters.setFlashMode(modes.get(which));
                        mCamera.setParameters(parameters);
                    }
                })
                .show();
    }

    /**
     * Clockwise rotation of the sensor image against the current display orientation.
     */
    private int getRotationDegrees() {
        Camera.CameraInfo info = new Camera.CameraInfo();
        Camera.getCameraInfo(mCameraId, info);
        int rotation = getWindowManager().getDefaultDisplay().getRotation();
        int displayDegrees = 0;
        switch (rotation) {
            case Surface.ROTATION_90: displayDegrees = 90; break;
            case Surface.ROTATION_180: displayDegrees = 180; break;
            case Surface.ROTATION_270: displayDegrees = 270; break;
        }
        // Adding 360 keeps the value non-negative before the modulo. Example: a sensor at 90 with
        // ROTATION_270 gives (90 - 270 + 360) % 360 = 180.
        return (info.orientation - displayDegrees + 360) % 360;
    }

    /**
     * A caller-supplied label wins. A missing key uses the resource string.
     */
    private String getLabel(String key, int defaultResId) {
        String text = mTexts.get(key);
        return (text != null) ? text : getString(defaultResId);
    }
}
