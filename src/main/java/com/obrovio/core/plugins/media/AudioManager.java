package com.obrovio.core.plugins.media;

import android.media.MediaPlayer;
import android.media.MediaRecorder;

import java.io.IOException;

/**
 * Records to or plays one audio file at a time.
 */
public class AudioManager {

    private MediaRecorder mRecorder;
    private MediaPlayer mPlayer;
    private String mFilePath;
    private boolean mRecording = false;

    public AudioManager() {
    }

    public void startRecording(int audioSource, int outputFormat, int audioEncoder, String filePath) throws IOException {
        mFilePath = filePath;
        mRecorder = new MediaRecorder();
        mRecorder.setAudioSource(audioSource);
        mRecorder.setOutputFormat(outputFormat);
        mRecorder.setAudioEncoder(audioEncoder);
        mRecorder.setOutputFile(filePath);
        try {
            mRecorder.prepare();
            mRecorder.start();
        } catch (IOException | RuntimeException e) {
            mRecorder.release();
            mRecorder = null;
            throw e;
        }
        mRecording = true;
    }

    public boolean isRecording() {
        return mRecording;
    }

    public void stopRecording() {
        if (mRecorder != null) {
            mRecording = false;
            try {
                mRecorder.stop();
            } finally {
                mRecorder.release();
                mRecorder = null;
            }
        }
    }

    public String getFilePath() {
        return mFilePath;
    }

    public void startPlaying(String path) throws IOException {
        mFilePath = path;
        mPlayer = new MediaPlayer();
        try {
            mPlayer.setDataSource(path);
            mPlayer.prepare();
            mPlayer.start();
        } catch (IOException | RuntimeException e) {
            mPlayer.release();
            mPlayer = null;
            throw e;
        }
    }

    public boolean isPlaying() {
        return (mPlayer != null) && mPlayer.isPlaying();
    }

    public void stopPlaying() {
        if (mPlayer != null) {
            mPlayer.stop();
            mPlayer.release();
            mPlayer = null;
        }
    }
}
