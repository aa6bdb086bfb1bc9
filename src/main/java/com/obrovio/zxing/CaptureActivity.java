package com.obrovio.zxing;

import android.app.Activity;
import android.content.Intent;
import android.hardware.Camera;
import android.os.Bundle;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.obrovio.core.R;

import java.io.IOException;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Camera preview whose frames are decoded with zxing. Started with action "com.obrovio.zxing.SCAN"
 * and an optional "SCAN_FORMATS" extra (comma-separated BarcodeFormat names; all formats when
 * absent). Returns RESULT_OK with "SCAN_RESULT" holding the decoded text; back cancels. The CAMERA
 * permission is granted before it starts.
 */
public class CaptureActivity extends Activity implements SurfaceHolder.Callback, Camera.PreviewCallback {

    public static final String ACTION_SCAN = "com.obrovio.zxing.SCAN";
    public static final String EXTRA_SCAN_FORMATS = "SCAN_FORMATS";
    public static final String EXTRA_SCAN_RESULT = "SCAN_RESULT";

    private final MultiFormatReader mReader = new MultiFormatReader();
    /** Frames are decoded one at a time off the UI thread; frames arriving meanwhile are skipped. */
    private final ExecutorService mDecoder = Executors.newSingleThreadExecutor();
    /**
     * Set on the camera thread when a frame is handed off and cleared by the decoder only on a
     * miss; volatile because both threads use it.
     */
    private volatile boolean mDecoding;

    private SurfaceHolder mHolder;
    private boolean mHasSurface;
    private Camera mCamera;
    private Camera.Size mPreviewSize;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_capture);

        Map<DecodeHintType, Object> hints = new EnumMap<>(DecodeHintType.class);
        String formats = getIntent().getStringExtra(EXTRA_SCAN_FORMATS);
        if (formats != null) {
            List<BarcodeFormat> list = new ArrayList<>();
            // Names are trimmed, e.g. "QR_CODE, EAN_13" gives two formats; an unknown name makes
            // valueOf throw IllegalArgumentException and onCreate fails.
            for (String format : formats.split(","))
                list.add(BarcodeFormat.valueOf(format.trim()));
            hints.put(DecodeHintType.POSSIBLE_FORMATS, list);
        }
        // Hints are set once here; decodeWithState reuses them for every frame.
        mReader.setHints(hints);

        mHolder = ((SurfaceView) findViewById(R.id.capture_preview)).getHolder();
        mHolder.addCallback(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // On first start the camera waits for surfaceCreated; after a pause with the surface still
        // alive it restarts here.
        if (mHasSurface)
            startCamera();
    }

    @Override
    protected void onPause() {
        // The camera is released on every pause so it is free while the activity is not in front.
        stopCamera();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // Stops the decoder thread; frames still queued are dropped.
        mDecoder.shutdownNow();
        super.onDestroy();
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        mHasSurface = true;
        startCamera();
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        mHasSurface = false;
        stopCamera();
    }

    private void startCamera() {
        // Both onResume and surfaceCreated call this, so a second call must do nothing.
        if (mCamera != null)
            return;
        try {
            mCamera = Camera.open();
            Camera.Parameters parameters = mCamera.getParameters();
            if (parameters.getSupportedFocusModes().contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
                parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
                // Parameters are pushed back only when the focus mode changed.
                mCamera.setParameters(parameters);
            }
            // Read once; every frame handed to the decoder is taken to have this size.
            mPreviewSize = parameters.getPreviewSize();
            // Rotates only the displayed preview; the frame bytes keep the sensor orientation.
            mCamera.setDisplayOrientation(90);
            mCamera.setPreviewDisplay(mHolder);
            mCamera.setPreviewCallback(this);
            mCamera.startPreview();
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
            // Releases a half-opened camera before leaving, so the device is not held after
            // finish.
            stopCamera();
            finish();
        }
    }

    private void stopCamera() {
        if (mCamera != null) {
            // Detaching the callback first keeps frames from arriving during and after release.
            mCamera.setPreviewCallback(null);
            mCamera.stopPreview();
            mCamera.release();
            mCamera = null;
        }
    }

    /**
     * Preview frames are NV21: their first width * height bytes are the luminance plane zxing reads.
     */
    @Override
    public void onPreviewFrame(final byte[] data, Camera camera) {
        if (mDecoding)
            return;
        mDecoding = true;

        // Captured on the camera thread so the task does not read the field later.
        final Camera.Size size = mPreviewSize;
        mDecoder.execute(new Runnable() {
            @Override
            public void run() {
                Result result = null;
                try {
                    // Only the first width * height bytes, the Y plane, are read; e.g. 640x480
                    // reads 307200 bytes.
                    PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data, size.width, size.height,
                            0, 0, size.width, size.height, false);
                    result = mReader.decodeWithState(new BinaryBitmap(new HybridBinarizer(source)));
                } catch (ReaderException e) {
                    // No code in this frame.
                } finally {
                    // Clears the reader's state between frames whether or not decoding succeeded.
                    mReader.reset();
                }

                if (result == null) {
                    // Only a miss reopens the gate; after a hit mDecoding stays true, so no
                    // further frames are decoded while the activity finishes.
                    mDecoding = false;
                    return;
                }

                final String text = result.getText();
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The result intent carries ACTION_SCAN and the decoded text under
                        // SCAN_RESULT.
                        Intent data = new Intent(ACTION_SCAN);
                        data.putExtra(EXTRA_SCAN_RESULT, text);
                        setResult(RESULT_OK, data);
                        finish();
                    }
                });
            }
        });
    }
}
