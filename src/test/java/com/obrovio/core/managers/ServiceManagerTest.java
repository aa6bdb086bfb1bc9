package com.obrovio.core.managers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import org.robolectric.RuntimeEnvironment;

import com.obrovio.core.globals.Global;
import com.obrovio.data.services.token.Credentials;
import com.obrovio.data.services.token.SecurityToken;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import backoffice.BackOfficeServer;
import backoffice.TestBackOffice;

@RunWith(RobolectricTestRunner.class)
public class ServiceManagerTest {

    private BackOfficeServer server;

    @Before
    public void setUp() throws Exception {
        server = TestBackOffice.start();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    // J13: the login gets a token; the back office tells its version, which is kept.
    @Test
    public void doLoginGetsTokenAndKeepsBackOfficeVersion() throws Exception {
        server.setBackOfficeVersion("1.14.5");

        SecurityToken token = ServiceManager.doLogin(new Credentials(TestBackOffice.LOGIN, TestBackOffice.PASSWORD));

        assertNotNull(token.getToken());
        assertEquals("1.14.5", Global.BACKOFFICE_VERSION);
        assertEquals("1.14.5", PreferencesManager.getStringPreference(
                RuntimeEnvironment.getApplication(), "backofficeVersion", "1.0"));
    }

    @Test
    public void doLoginRefusesWrongCredentials() throws Exception {
        assertNull(ServiceManager.doLogin(new Credentials(TestBackOffice.LOGIN, "otra")));
    }
}
