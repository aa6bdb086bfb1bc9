package com.obrovio.core.plugins;

import static com.obrovio.core.plugins.PluginTestSupport.execute;
import static com.obrovio.core.plugins.PluginTestSupport.plugin;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Location;
import android.location.LocationManager;
import android.provider.Settings;

import com.obrovio.core.activities.AmplusActivity;

import java.util.Locale;

import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult.Status;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLocationManager;

/** PGLocationPlugin actions through the PluginManager of the started app. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = TestGeocoder.class)
public class PGLocationPluginTest {

    private AmplusActivity activity;
    private CordovaPlugin plugin;
    private ShadowLocationManager locationManager;

    @Before
    public void setUp() {
        activity = PluginTestSupport.startApp();
        plugin = plugin(activity, "PGLocationPlugin");
        locationManager = shadowOf((LocationManager) activity.getSystemService(Context.LOCATION_SERVICE));
        // GPS on and network off: with only GPS on, IsLocationEnabled answers "1"; turning GPS off
        // then leaves no provider on.
        locationManager.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        locationManager.setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
    }

    @Test
    public void getLocationAnswersTheFix() throws Exception {
        // With the permission granted, GetLocation answers the last known fix without asking the
        // user.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(40.4168);
        fix.setLongitude(-3.7038);
        fix.setAltitude(657);
        fix.setTime(System.currentTimeMillis());
        locationManager.setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);

        // Doubles pass through the JSON answer and are compared with a 1e-9 tolerance.
        JSONObject json = new JSONObject(execute(activity, plugin, "GetLocation", 2).await(Status.OK));

        assertEquals(40.4168, json.getDouble("latitude"), 1e-9);
        assertEquals(-3.7038, json.getDouble("longitude"), 1e-9);
        assertEquals(657, json.getDouble("altitude"), 1e-9);
    }

    @Test
    public void permissionIsAskedThroughCordovaAndADenialAnswersError() throws Exception {
        // A denied permission makes the plugin ask for it through Cordova instead of answering at
        // once.
        shadowOf(activity.getApplication()).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        PluginTestSupport.Reply reply = execute(activity, plugin, "GetLocation");
        // The request is made asynchronously, so the test waits until the shadow activity records
        // it.
        PluginTestSupport.runUntil(() -> shadowOf(activity).getLastRequestedPermission() != null);

        // The answer must use the plugin's own request code, or Cordova would not route the denial
        // back to it.
        int requestCode = shadowOf(activity).getLastRequestedPermission().requestCode;
        activity.onRequestPermissionsResult(requestCode, new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                new int[]{PackageManager.PERMISSION_DENIED});

        assertEquals(107, new JSONObject(reply.await(Status.ERROR)).getInt("errorCode"));
    }

    @Test
    public void addressByCoordsJoinsAddressLines() throws Exception {
        Address address = new Address(Locale.getDefault());
        address.setAddressLine(0, "Calle Mayor 1");
        address.setAddressLine(1, "28013 Madrid");
        // TestGeocoder is installed as a shadow through @Config, so the plugin's geocoder answers
        // this address.
        TestGeocoder.answer(address);

        JSONObject json = new JSONObject(execute(activity, plugin, "GetAddressByCoords",
                "{\"latitude\":40.4168,\"longitude\":-3.7038}").await(Status.OK));

        // Address lines are joined with ", ".
        assertEquals("Calle Mayor 1, 28013 Madrid", json.getString("address"));
        // The coordinates asked for are echoed back beside the address.
        assertEquals(40.4168, json.getDouble("latitude"), 1e-9);
    }

    @Test
    public void coordsByAddressAnswersTheMatch() throws Exception {
        Address address = new Address(Locale.getDefault());
        address.setLatitude(41.3874);
        address.setLongitude(2.1686);
        TestGeocoder.answer(address);

        JSONObject json = new JSONObject(execute(activity, plugin, "GetCoordsByAddress",
                "{\"address\":\"Barcelona\"}").await(Status.OK));

        assertEquals(41.3874, json.getDouble("latitude"), 1e-9);
        assertEquals(2.1686, json.getDouble("longitude"), 1e-9);
        // The address asked for is echoed back with the match's coordinates.
        assertEquals("Barcelona", json.getString("address"));
    }

    @Test
    public void coordsByAddressWithNoMatchAnswersError() throws Exception {
        // An answer with no addresses makes GetCoordsByAddress fail with 105.
        TestGeocoder.answer();

        JSONObject json = new JSONObject(execute(activity, plugin, "GetCoordsByAddress",
                "{\"address\":\"Calle Desconocida 99\"}").await(Status.ERROR));

        assertEquals(105, json.getInt("errorCode"));
    }

    @Test
    public void locationOnAndOff() throws Exception {
        assertEquals("1", execute(activity, plugin, "IsLocationEnabled").await(Status.OK));

        locationManager.setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        assertEquals("0", execute(activity, plugin, "IsLocationEnabled").await(Status.OK));
        // The permission is granted here so that the 108 below comes from location being off, not
        // from a missing permission.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        assertEquals(108, new JSONObject(execute(activity, plugin, "GetLocation").await(Status.ERROR)).getInt("errorCode"));

        // OpenLocationSettings answers OK and opens the system location settings screen.
        execute(activity, plugin, "OpenLocationSettings").await(Status.OK);
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
    }
}
