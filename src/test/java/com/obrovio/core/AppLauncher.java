package com.obrovio.core;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.obrovio.core.activities.AmplusActivity;
import com.obrovio.core.activities.CoreActivity;

import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

/**
 * Starts the app as Android does (the Application has run Init.initialize): the launcher
 * CoreActivity, whose Init.run thread copies the assets and starts AmplusActivity.
 */
public final class AppLauncher {

    private AppLauncher() {
    }

    /** Starts CoreActivity and returns the intent it starts once Init.run is done (null if none). */
    public static Intent launch() throws InterruptedException {
        CoreActivity core = Robolectric.buildActivity(CoreActivity.class).setup().get();
        // Init.run works on its own thread, so this polls up to 1000 times with 10 ms sleeps,
        // about 10 s, idling the main looper each time.
        for (int i = 0; i < 1000; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent next = shadowOf(core).getNextStartedActivity();
            if (next != null) {
                return next;
            }
            Thread.sleep(10);
        }
        // Null when CoreActivity started nothing within that time.
        return null;
    }

    /** Launches the app and brings the AmplusActivity it starts up to resumed. */
    public static ActivityController<AmplusActivity> start() throws InterruptedException {
        // Builds AmplusActivity from the very intent CoreActivity started, so its extras reach it.
        ActivityController<AmplusActivity> controller = Robolectric.buildActivity(AmplusActivity.class, launch()).setup();
        // Runs work posted during setup before the caller looks at the activity.
        shadowOf(Looper.getMainLooper()).idle();
        return controller;
    }

    public static CordovaWebView appView(AmplusActivity activity) {
        // Read by reflection because the field has no getter; renaming appView breaks this.
        return ReflectionHelpers.getField(activity, "appView");
    }

    /** A plugin by its config.xml feature name, e.g. "PGUIPlugin". */
    public static CordovaPlugin plugin(AmplusActivity activity, String service) {
        // Null when no plugin is registered under that name.
        return appView(activity).getPluginManager().getPlugin(service);
    }
}
