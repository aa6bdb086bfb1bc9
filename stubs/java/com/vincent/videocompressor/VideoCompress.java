/*
 * Stand-in for com.vincent.videocompressor.VideoCompress (the VideoCompressor library, not served
 * by Maven Central). It does no transcoding: it copies the source video to the destination and
 * reports start, progress and success (or failure) through the listener. Its form follows the
 * callers in PGMediaPlugin: a public task taking (listener, quality) and executed with
 * (source, destination, rotation).
 */
package com.vincent.videocompressor;

import android.os.AsyncTask;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class VideoCompress {

    public interface CompressListener {
        void onStart();

        void onSuccess();

        void onFail();

        void onProgress(float percent);
    }

    public static class VideoCompressTask extends AsyncTask<String, Float, Boolean> {
        private final CompressListener mListener;

        /**
         * quality: 1 high, 2 medium, 3 low; the copy does not use it.
         */
        public VideoCompressTask(CompressListener listener, int quality) {
            mListener = listener;
        }

        /**
         * params: source path, destination path, rotation (may be null). The listener is called
         * from here, so onSuccess comes before get() returns.
         */
        @Override
        protected Boolean doInBackground(String... params) {
            // The listener runs on the worker thread here; the library reports through AsyncTask's
            // main-thread callbacks instead.
            mListener.onStart();
            File source = new File(params[0]);
            long total = source.length();
            try (InputStream in = new FileInputStream(source); OutputStream out = new FileOutputStream(params[1])) {
                byte[] buffer = new byte[64 * 1024];
                long copied = 0;
                int read;
                while ((read = in.read(buffer)) != -1) {
                    out.write(buffer, 0, read);
                    copied += read;
                    mListener.onProgress((total > 0) ? (copied * 100f / total) : 100f);
                }
            } catch (IOException e) {
                mListener.onFail();
                return false;
            }
            mListener.onSuccess();
            return true;
        }
    }
}
