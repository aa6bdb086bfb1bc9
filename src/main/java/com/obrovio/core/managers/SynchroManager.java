package com.obrovio.core.managers;

import android.content.Context;

import com.obrovio.core.threads.SynchroThread;

/**
 * Owns the automatic synchronization thread.
 */
public class SynchroManager {

    private static SynchroThread sSynchroThread;

    /**
     * Starts the automatic synchronization (a running one is stopped first).
     */
    public static synchronized SynchroThread start(Context context) {
        // Stopping first means at most one thread is referenced here.
        stop(context);
        // The application context is used so the thread holds no activity.
        sSynchroThread = new SynchroThread(context.getApplicationContext());
        sSynchroThread.start();
        return sSynchroThread;
    }

    /**
     * The running synchronization thread, null when stopped.
     */
    public static synchronized SynchroThread getSynchroThread() {
        return sSynchroThread;
    }

    public static synchronized void stop(Context context) {
        if (sSynchroThread != null) {
            // interrupt() does not wait, so the old thread may still be finishing when a new one
            // starts.
            sSynchroThread.interrupt();
            sSynchroThread = null;
        }
    }
}
