package com.obrovio.core.threads;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.location.Location;
import android.location.LocationManager;

import com.obrovio.core.globals.Global;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Map;

import backoffice.BackOfficeServer;
import backoffice.TestBackOffice;

@RunWith(RobolectricTestRunner.class)
public class SendDeviceInfoThreadTest {

    private BackOfficeServer server;

    @Before
    public void setUp() throws Exception {
        server = TestBackOffice.start();
    }

    @After
    public void tearDown() {
        SendDeviceInfoThread.stop();
        server.stop();
    }

    // J15: a started thread stores a device record and, with automatic synchronization, uploads
    // it (logging in first) and removes it.
    @Test
    public void startStoresAndUploadsDeviceRecord() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager locationManager = app.getSystemService(LocationManager.class);
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(40.5);
        location.setLongitude(-3.25);
        location.setTime(System.currentTimeMillis());
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(locationManager).setLastKnownLocation(LocationManager.GPS_PROVIDER, location);
        Global.BatteryLevel = 80;

        SendDeviceInfoThread.start(app);
        for (int i = 0; i < 100 && server.getDeviceInfos().isEmpty(); i++) {
            Thread.sleep(100);
        }
        SendDeviceInfoThread.stop();

        Map<String, String> record = server.getDeviceInfos().get(0);
        assertEquals("80", record.get("BatteryLevel"));
        assertEquals("40.5", record.get("Latitude"));
        assertEquals("-3.25", record.get("Longitude"));
        Thread.sleep(200);
        assertEquals(0, Global.getDatabaseManager().getDeviceInfoList().size());
    }
}
