package com.obrovio.core.threads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.location.Location;
import android.location.LocationManager;
import android.os.Environment;

import com.obrovio.core.globals.Global;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.util.ReflectionHelpers;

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
        // Stopped here too, so a worker left by a failed test does not run on into the next one.
        SendDeviceInfoThread.stop();
        server.stop();
    }

    // A started thread stores a device record and, with automatic synchronization, uploads
    // it (logging in first) and removes it. 4 GB free is 4194304 KB.
    @Test
    public void startStoresAndUploadsDeviceRecord() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Without this permission the last known location cannot be read.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager locationManager = app.getSystemService(LocationManager.class);
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(40.5);
        location.setLongitude(-3.25);
        location.setTime(System.currentTimeMillis());
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(locationManager).setLastKnownLocation(LocationManager.GPS_PROVIDER, location);
        Global.BatteryLevel = 80;
        // 1048576 blocks at the shadow's 4096-byte block size make 4294967296 bytes, the 4194304
        // KB expected below.
        ShadowStatFs.registerStats(Environment.getRootDirectory(), 1048576, 1048576, 1048576);

        SendDeviceInfoThread.start(app);
        // Polls at most 100 × 100 ms = 10 s for the first upload.
        for (int i = 0; i < 100 && server.getDeviceInfos().isEmpty(); i++) {
            Thread.sleep(100);
        }
        SendDeviceInfoThread.stop();

        Map<String, String> record = server.getDeviceInfos().get(0);
        assertEquals("80", record.get("BatteryLevel"));
        assertEquals("40.5", record.get("Latitude"));
        assertEquals("-3.25", record.get("Longitude"));
        assertEquals("4194304", record.get("Storage"));
        // The local record is removed after the upload, so it gets a moment before the count.
        Thread.sleep(200);
        assertEquals(0, Global.getDatabaseManager().getDeviceInfoList().size());
    }

    // Starting again (the service restarted) must not leave the first worker running out of
    // reach of stop.
    @Test
    public void secondStartEndsFirstWorker() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        LocationManager locationManager = app.getSystemService(LocationManager.class);
        // With every provider off there is no fix to read.
        for (String provider : locationManager.getAllProviders()) {
            shadowOf(locationManager).setProviderEnabled(provider, false);
        }
        SendDeviceInfoThread.start(app);
        // Read by reflection; the name must match the class's field.
        Thread first = ReflectionHelpers.getStaticField(SendDeviceInfoThread.class, "mSyncThread");
        // The first worker has done its cycle and sleeps until the next.
        for (int i = 0; i < 300 && (first.getStackTrace().length == 0
                || !first.getStackTrace()[0].getMethodName().equals("sleep")); i++) {
            Thread.sleep(100);
        }
        SendDeviceInfoThread.start(app);
        SendDeviceInfoThread.stop();

        // The join is bounded so a worker that keeps running fails the assertion instead of
        // hanging the test.
        first.join(5000);
        assertFalse(first.isAlive());
    }
}
