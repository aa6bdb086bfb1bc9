package com.obrovio.core.worker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;

import com.obrovio.core.managers.PreferencesManager;
import com.obrovio.core.managers.SystemTimeManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkCapabilities;

import java.util.concurrent.TimeUnit;

import backoffice.BackOfficeServer;
import backoffice.TestBackOffice;

@RunWith(RobolectricTestRunner.class)
public class SystemTimeUpdateWorkerTest {

    private BackOfficeServer server;

    @Before
    public void setUp() throws Exception {
        server = TestBackOffice.start();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    // The queued worker fetches the server's UTC date and stores it with its offset.
    @Test
    public void runStoresServerTime() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // WorkManager schedules only in the app's main process, which the host does not name.
        ShadowApplication.setProcessName(app.getApplicationInfo().processName);
        // The CONNECTED constraint needs a validated network, which the host's network is not.
        ConnectivityManager cm = app.getSystemService(ConnectivityManager.class);
        NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), capabilities);

        // run is declared in the worker's companion object, reached from Java through Companion.
        SystemTimeUpdateWorker.Companion.run(app);
        // The 15 s initial delay is checked against the wall clock: up to 30 s are waited.
        String date = null;
        for (int i = 0; i < 300 && date == null; i++) {
            Thread.sleep(100);
            // Advances the main looper by a second and runs what WorkManager posted; the sleep
            // above is what lets real time pass.
            ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
            date = PreferencesManager.getStringPreference(app, SystemTimeManager.PREF_SYSTEM_UTC_DATE, null);
        }

        // UTC as year-month-day, T, time to milliseconds, then Z.
        assertTrue(date.matches("\\d{4}-\\d\\d-\\d\\dT\\d\\d:\\d\\d:\\d\\d\\.\\d{3}Z"));
        // Math.abs bounds it both ways: the stored offset is within 60000 ms of the local clock.
        assertTrue(Math.abs(SystemTimeManager.getInstance(app).getOffset()) < 60000);
        // The last call the server saw is the time fetch, so the stored date came from it.
        assertEquals("GetSystemUtcDate", server.getCalls().get(server.getCalls().size() - 1));
    }
}
