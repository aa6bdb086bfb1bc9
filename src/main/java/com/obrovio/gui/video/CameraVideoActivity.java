package com.obrovio.gui.video;

import android.app.Activity;
import android.content.Intent;
import android.hardware.Camera;
import android.media.CamcorderProfile;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.Button;

import com.obrovio.core.R;
import com.obrovio.core.util.FilesUtil;

import java.io.IOException;

/**
 * Video recorder writing "outputFilePath" + "outputFileName". SD and HD each have a time limit in
 * seconds ("maxTimeSD", "maxTimeHD") and a size limit in KB ("maxSizeSD", "maxSizeHD");
 * "requestCompression" halves the profile's video bit rate. Reaching a limit ends the recording
 * as the stop button does, with RESULT_OK.
 */
@SuppressWarnings("deprecation")
public class CameraVideoActivity extends Activity implements SurfaceHolder.Callback {

    private static final int DEFAULT_MAX_TIME_SD = 60;
    /**
     * Size limits are in KB. 15 * 1024 KB is 15 MB, and startRecording converts it to bytes.
     */
    private static final int DEFAULT_MAX_SIZE_SD = 15 * 1024;
    private static final int DEFAULT_MAX_TIME_HD = 30;
    private static final int DEFAULT_MAX_SIZE_HD = 15 * 1024;

    private Camera mCamera;
    private final int mCameraId = 0;
    private MediaRecorder mRecorder;
    private SurfaceHolder mHolder;
    private Button mRecordButton;
    private Button mQualityButton;

    private String mOutputPath;
    private int mMaxTimeSD, mMaxSizeSD, mMaxTimeHD, mMaxSizeHD;
    private boolean mRequestCompression;
    private boolean mHD = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_camera_video);

        Intent intent = getIntent();
        // Plain concatenation, so outputFilePath must end with a separator. A missing extra puts
        // the text "null" into the path.
        mOutputPath = intent.getStringExtra("outputFilePath") + intent.getStringExtra("outputFileName");
        mMaxTimeSD = intent.getIntExtra("maxTimeSD", DEFAULT_MAX_TIME_SD);
        mMaxSizeSD = intent.getIntExtra("maxSizeSD", DEFAULT_MAX_SIZE_SD);
        mMaxTimeHD = intent.getIntExtra("maxTimeHD", DEFAULT_MAX_TIME_HD);
        mMaxSizeHD = intent.getIntExtra("maxSizeHD", DEFAULT_MAX_SIZE_HD);
        mRequestCompression = intent.getBooleanExtra("requestCompression", false);

        SurfaceView preview = findViewById(R.id.video_preview);
        mHolder = preview.getHolder();
        mHolder.addCallback(this);

        mRecordButton = findViewById(R.id.video_record);
        mRecordButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mRecorder == null) {
                    startRecording();
                } else {
                    stopRecording(true);
                }
            }
        });

        mQualityButton = findViewById(R.id.video_quality);
        mQualityButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Quality can only be switched while idle, because startRecording disables this
                // button.
                mHD = !mHD;
                mQualityButton.setText(mHD ? R.string.video_quality_hd : R.string.video_quality_sd);
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        try {
            mCamera = Camera.open(mCameraId);
            mCamera.setDisplayOrientation(getRotationDegrees());
            startPreview();
        } catch (RuntimeException e) {
            setResult(RESULT_CANCELED);
            finish();
        }
    }

    @Override
    protected void onPause() {
        // Leaving the screen while recording discards the video.
        if (mRecorder != null) {
            stopRecording(false);
        }
        if (mCamera != null) {
            mCamera.stopPreview();
            mCamera.release();
            mCamera = null;
        }
        super.onPause();
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        startPreview();
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
    }

    private void startPreview() {
        // Needs both an opened camera and a valid surface. Whichever arrives second, onResume or
        // surfaceCreated, starts the preview.
        if ((mCamera != null) && mHolder.getSurface().isValid()) {
            try {
                mCamera.setPreviewDisplay(mHolder);
                mCamera.startPreview();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    private void startRecording() {
        // Falls back to QUALITY_HIGH or QUALITY_LOW when the device has no 720p or 480p profile.
        int quality = mHD ? CamcorderProfile.QUALITY_720P : CamcorderProfile.QUALITY_480P;
        if (!CamcorderProfile.hasProfile(mCameraId, quality)) {
            quality = mHD ? CamcorderProfile.QUALITY_HIGH : CamcorderProfile.QUALITY_LOW;
        }
        CamcorderProfile profile = CamcorderProfile.get(mCameraId, quality);
        if (mRequestCompression) {
            // Example: a profile at 12,000,000 bps records at 6,000,000 bps.
            profile.videoBitRate /= 2;
        }

        // MediaRecorder can use the camera only after it is unlocked. The setters must run in this
        // order: sources, then profile, then limits and output, then prepare. MediaRecorder throws
        // IllegalStateException if the order is broken.
        mCamera.unlock();
        mRecorder = new MediaRecorder();
        mRecorder.setCamera(mCamera);
        mRecorder.setAudioSource(MediaRecorder.AudioSource.CAMCORDER);
        mRecorder.setVideoSource(MediaRecorder.VideoSource.CAMERA);
        mRecorder.setProfile(profile);
        // Converts seconds to milliseconds. The SD default of 60 s becomes 60000 ms.
        mRecorder.setMaxDuration((mHD ? mMaxTimeHD : mMaxTimeSD) * 1000);
        // Converts KB to bytes as a long. The default 15360 KB becomes 15,728,640 bytes.
        mRecorder.setMaxFileSize((mHD ? mMaxSizeHD : mMaxSizeSD) * 1024L);
        mRecorder.setOrientationHint(getRotationDegrees());
        mRecorder.setOutputFile(mOutputPath);
        mRecorder.setPreviewDisplay(mHolder.getSurface());
        mRecorder.setOnInfoListener(new MediaRecorder.OnInfoListener() {
            @Override
            public void onInfo(MediaRecorder mr, int what, int extra) {
                if ((what == MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED) || (what == MediaRecorder.MEDIA_RECORDER_INFO_MAX_FILESIZE_REACHED)) {
                    // Reaching a limit keeps the file and returns RESULT_OK, the same as tapping
                    // stop.
                    stopRecording(true);
                }
            }
        });
        try {
            mRecorder.prepare();
            mRecorder.start();
        } catch (IOException | RuntimeException e) {
            // On a failed start the recorder is released, the camera relocked and the partial file
            // deleted. The activity stays open so the user can try again.
            releaseRecorder();
            FilesUtil.deleteFile(mOutputPath);
            return;
        }
        mRecordButton.setText(R.string.video_stop);
        mQualityButton.setEnabled(false);
    }

    private void stopRecording(boolean keep) {
        boolean recorded = true;
        try {
            mRecorder.stop();
        } catch (RuntimeException e) {
            // stop fails when no frame was recorded.
            recorded = false;
        }
        releaseRecorder();

        // The file is returned only when the caller asked to keep it and stop succeeded. Otherwise
        // it is deleted and the result is RESULT_CANCELED. The activity ends in both cases.
        if (keep && recorded) {
            setResult(RESULT_OK);
        } else {
            FilesUtil.deleteFile(mOutputPath);
            setResult(RESULT_CANCELED);
        }
        finish();
    }

    private void releaseRecorder() {
        // Recording has already stopped when this runs, so the camera is locked back for the
        // preview and for release in onPause.
        mRecorder.release();
        mRecorder = null;
        mCamera.lock();
    }

    private int getRotationDegrees() {
        Camera.CameraInfo info = new Camera.CameraInfo();
        Camera.getCameraInfo(mCameraId, info);
        int displayDegrees = 0;
        switch (getWindowManager().getDefaultDisplay().getRotation()) {
            case Surface.ROTATION_90: displayDegrees = 90; break;
            case Surface.ROTATION_180: displayDegrees = 180; break;
            case Surface.ROTATION_270: displayDegrees = 270; break;
        }
        return (info.orientation - displayDegrees + 360) % 360;
    }
}
