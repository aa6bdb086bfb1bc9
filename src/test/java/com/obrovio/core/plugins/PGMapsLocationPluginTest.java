package com.obrovio.core.plugins;

import static com.obrovio.core.plugins.PluginTestSupport.execute;
import static com.obrovio.core.plugins.PluginTestSupport.plugin;
import static com.obrovio.core.plugins.PluginTestSupport.runUntil;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.location.Address;

import com.google.android.gms.maps.model.LatLng;
import com.obrovio.core.R;
import com.obrovio.core.activities.AmplusActivity;
import com.obrovio.core.activities.maps.MapsLocation;

import java.util.Locale;

import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult.Status;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

/** SelectLocation answers the place chosen on the MapsLocation screen. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = TestGeocoder.class)
public class PGMapsLocationPluginTest {

    @Test
    public void selectLocationAnswersAddressAndCoordinatesFromTheMap() throws Exception {
        AmplusActivity activity = PluginTestSupport.startApp();
        CordovaPlugin plugin = plugin(activity, "PGMapsLocationPlugin");
        Address address = new Address(Locale.getDefault());
        address.setAddressLine(0, "Plaza Mayor, 28012 Madrid");
        // The geocoder answer is the text the map screen shows for any tapped point.
        TestGeocoder.answer(address);

        // "deliveryAddress" is the target and comes back unchanged in the answer.
        PluginTestSupport.Reply reply = execute(activity, plugin, "SelectLocation", "deliveryAddress");
        // The plugin starts MapsLocation for a result; the started request is needed to hand the
        // result back later.
        ShadowActivity.IntentForResult started = awaitStarted(activity, MapsLocation.class);

        // The user taps a place on the map, then the select button.
        MapsLocation maps = Robolectric.buildActivity(MapsLocation.class, started.intent).setup().get();
        maps.onMapClick(new LatLng(40.4154, -3.7074));
        // The tap does not enable the button synchronously, so the test waits before clicking it.
        runUntil(() -> maps.findViewById(R.id.maps_select).isEnabled());
        maps.findViewById(R.id.maps_select).performClick();

        assertEquals(Activity.RESULT_OK, shadowOf(maps).getResultCode());
        // The map screen's result is delivered to the app activity as the system would, so Cordova
        // passes it on to the plugin.
        shadowOf(activity).receiveResult(started.intent, shadowOf(maps).getResultCode(), shadowOf(maps).getResultIntent());

        JSONObject json = new JSONObject(reply.await(Status.OK));
        assertEquals("Plaza Mayor, 28012 Madrid", json.getString("address"));
        // "address" and "location" both carry the geocoded text.
        assertEquals("Plaza Mayor, 28012 Madrid", json.getString("location"));
        assertEquals("deliveryAddress", json.getString("target"));
        // The geocoder answer has no coordinates, so these are the tapped point's.
        assertEquals(40.4154, json.getJSONObject("coordinates").getDouble("latitude"), 1e-9);
        assertEquals(-3.7074, json.getJSONObject("coordinates").getDouble("longitude"), 1e-9);
    }

    /** The request the plugin made to start the given activity for a result. */
    static ShadowActivity.IntentForResult awaitStarted(Activity activity, Class<?> started) throws Exception {
        // One-element array so the lambda below can store what it finds.
        ShadowActivity.IntentForResult[] found = new ShadowActivity.IntentForResult[1];
        runUntil(() -> {
            ShadowActivity.IntentForResult next;
            // Drains every pending started activity and keeps the last one for the requested
            // class; implicit intents have no component and are skipped.
            while ((next = shadowOf(activity).getNextStartedActivityForResult()) != null)
                if (next.intent.getComponent() != null && next.intent.getComponent().getClassName().equals(started.getName()))
                    found[0] = next;
            return found[0] != null;
        });
        return found[0];
    }
}
