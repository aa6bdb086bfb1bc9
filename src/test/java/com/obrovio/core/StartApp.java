package com.obrovio.core;

import com.obrovio.core.activities.AmplusActivity;

import org.apache.cordova.ConfigXmlParser;
import org.apache.cordova.PluginEntry;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start command: runs the app under Robolectric as Android does (the Application, then the
 * launcher CoreActivity, which opens AmplusActivity) and prints what it reached.
 * Run: mvn -q test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        // Runs the whole start chain through AppLauncher; everything below is printed to the test
        // output.
        AmplusActivity activity = AppLauncher.start().get();

        System.out.println("Activity:   " + activity.getClass().getName());
        System.out.println("Loaded URL: " + AppLauncher.appView(activity).getUrl());
        // Parses config.xml again so all declared plugins are listed, not only the ones already
        // created.
        ConfigXmlParser parser = new ConfigXmlParser();
        parser.parse(activity);
        // The class name shows which WebView engine Cordova chose.
        System.out.println("WebView:    " + AppLauncher.appView(activity).getView().getClass().getName());
        System.out.println("Plugins (res/xml/config.xml):");
        for (PluginEntry entry : parser.getPluginEntries()) {
            System.out.println("  " + entry.service + " -> " + entry.pluginClass);
        }
    }
}
