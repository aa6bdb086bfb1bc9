package com.obrovio.core.plugins.media;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.obrovio.core.R;
import com.obrovio.core.util.FilesUtil;

import java.io.File;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

/**
 * Records one audio file into "directory". In: "audioFormat", "audioEncoder" (checked by the
 * caller), "maxTime" in milliseconds (0, no limit). Out: "filePath", "audioDuration" (seconds),
 * "fileSize" (KB); a failure returns RESULT_CANCELED with "errorCode".
 */
public class AudioCaptureActivity extends Activity {

    public enum ErrorCode {
        DirectoryNotFound,
        RecorderError
    }

    private AudioManager mAudioMgr;
    private String mDirectory;
    private int mAudioFormat;
    private int mAudioEncoder;
    private long mMaxTime;
    private long mStartTime;

    private TextView mTimeText;
    private Button mRecordButton;

    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final Runnable mTimerRunnable = new Runnable() {
        @Override
        public void run() {
            long elapsed = SystemClock.elapsedRealtime() - mStartTime;
            if ((mMaxTime > 0) && (elapsed >= mMaxTime)) {
                stopRecording();
            } else {
                showTime(elapsed);
                mHandler.postDelayed(this, 200);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_audio_capture);

        Intent intent = getIntent();
        mDirectory = intent.getStringExtra("directory");
        mAudioFormat = intent.getIntExtra("audioFormat", MediaRecorder.OutputFormat.THREE_GPP);
        mAudioEncoder = intent.getIntExtra("audioEncoder", MediaRecorder.AudioEncoder.AMR_NB);
        mMaxTime = intent.getLongExtra("maxTime", 0);

        mTimeText = findViewById(R.id.audio_capture_time);
        mRecordButton = findViewById(R.id.audio_capture_record);
        mRecordButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if ((mAudioMgr != null) && mAudioMgr.isRecording()) {
                    stopRecording();
                } else {
                    startRecording();
                }
            }
        });
        showTime(0);
    }

    private void startRecording() {
        if ((mDirectory == null) || !(new File(mDirectory).isDirectory() || new File(mDirectory).mkdirs())) {
            finishWithError(ErrorCode.DirectoryNotFound);
            return;
        }

        String filePath = new File(mDirectory, System.currentTimeMillis() + getExtensionByOutputFormat(mAudioFormat)).getPath();
        mAudioMgr = new AudioManager();
        try {
            mAudioMgr.startRecording(MediaRecorder.AudioSource.MIC, mAudioFormat, mAudioEncoder, filePath);
        } catch (Exception e) {
            mAudioMgr = null;
            finishWithError(ErrorCode.RecorderError);
            return;
        }
        mStartTime = SystemClock.elapsedRealtime();
        mRecordButton.setText(R.string.audio_capture_stop);
        mHandler.post(mTimerRunnable);
    }

    private void stopRecording() {
        mHandler.removeCallbacks(mTimerRunnable);
        long elapsed = SystemClock.elapsedRealtime() - mStartTime;
        String filePath = mAudioMgr.getFilePath();
        try {
            mAudioMgr.stopRecording();
        } catch (RuntimeException e) {
            mAudioMgr = null;
            FilesUtil.deleteFile(filePath);
            finishWithError(ErrorCode.RecorderError);
            return;
        }
        mAudioMgr = null;

        Intent data = new Intent();
        data.putExtra("filePath", filePath);
        data.putExtra("audioDuration", (int) TimeUnit.MILLISECONDS.toSeconds(elapsed));
        data.putExtra("fileSize", FilesUtil.getFileSize(filePath, FilesUtil.SIZE_KB));
        setResult(RESULT_OK, data);
        finish();
    }

    private void finishWithError(ErrorCode errorCode) {
        Intent data = new Intent();
        data.putExtra("errorCode", errorCode);
        setResult(RESULT_CANCELED, data);
        finish();
    }

    @Override
    protected void onDestroy() {
        mHandler.removeCallbacks(mTimerRunnable);
        // Leaving without stopping discards the recording.
        if ((mAudioMgr != null) && mAudioMgr.isRecording()) {
            String filePath = mAudioMgr.getFilePath();
            try {
                mAudioMgr.stopRecording();
            } catch (RuntimeException ignored) {
            }
            FilesUtil.deleteFile(filePath);
        }
        super.onDestroy();
    }

    private void showTime(long millis) {
        long seconds = TimeUnit.MILLISECONDS.toSeconds(millis);
        mTimeText.setText(String.format(Locale.US, "%02d:%02d", seconds / 60, seconds % 60));
    }

    /**
     * Same extensions as PGMediaPlugin gives for its own recordings.
     */
    private static String getExtensionByOutputFormat(int format) {
        switch (format) {
            case MediaRecorder.OutputFormat.MPEG_4:
                return ".mp4";
            case MediaRecorder.OutputFormat.THREE_GPP:
                return ".3gp";
            case MediaRecorder.OutputFormat.AMR_NB:
            case MediaRecorder.OutputFormat.AMR_WB:
                return ".amr";
            default:
                return ".aac";
        }
    }
}
