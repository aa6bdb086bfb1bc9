package com.obrovio.core.plugins;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.obrovio.core.AppLauncher;
import com.obrovio.core.activities.AmplusActivity;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;

/**
 * Runs a plugin action the way the page does: the app's AmplusActivity started, the plugin taken
 * from Cordova's PluginManager under its config.xml name, execute(action, args, callback), and
 * the reply read from the callback.
 */
class PluginTestSupport {

    /** The app started from its launcher (AppLauncher), up to the resumed AmplusActivity. */
    static AmplusActivity startApp() {
        // Only an interrupt of the wait is caught; it becomes a test failure so callers need not
        // declare it.
        try {
            return AppLauncher.start().get();
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    static CordovaWebView appView(AmplusActivity activity) {
        return AppLauncher.appView(activity);
    }

    static CordovaPlugin plugin(AmplusActivity activity, String service) {
        return AppLauncher.plugin(activity, service);
    }

    /**
     * Args go into the JSONArray in the given order. A false return means the plugin did not take
     * the action, so the test fails at once instead of waiting out runUntil's 60 s for a reply
     * that never comes.
     */
    static Reply execute(AmplusActivity activity, CordovaPlugin plugin, String action, Object... args) throws Exception {
        Reply reply = new Reply(appView(activity));
        JSONArray array = new JSONArray();
        for (Object arg : args)
            array.put(arg);
        if (!plugin.execute(action, array, reply))
            throw new AssertionError("action not taken: " + action);
        return reply;
    }

    /** Lets the main looper run what worker threads post to it until the condition holds. */
    static void runUntil(Condition condition) throws Exception {
        // The limit is wall-clock time, since worker threads run in real time.
        long end = System.currentTimeMillis() + 60000;
        while (!condition.holds()) {
            if (System.currentTimeMillis() > end)
                throw new AssertionError("timed out");
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        // One more idle runs work posted along with the state that made the condition hold.
        shadowOf(Looper.getMainLooper()).idle();
    }

    interface Condition {
        boolean holds() throws Exception;
    }

    static class Reply extends CallbackContext {
        /**
         * Written on whatever thread the plugin replies from and read on the test thread.
         */
        volatile PluginResult result;

        Reply(CordovaWebView webView) {
            super("test", webView);
        }

        @Override
        public void sendPluginResult(PluginResult pluginResult) {
            // Only the first result is kept; a later one does not replace what await checks.
            if (result == null)
                result = pluginResult;
        }

        /** Waits for the reply; returns its message (JSON text) and checks its status. */
        String await(PluginResult.Status status) throws Exception {
            runUntil(() -> result != null);
            // getStatus is an int, so it is compared with the enum's ordinal.
            if (result.getStatus() != status.ordinal())
                throw new AssertionError("status " + result.getStatus() + ": " + result.getMessage());
            return result.getMessage();
        }
    }
}
