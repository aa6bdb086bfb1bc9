package com.obrovio.core.managers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import org.robolectric.RuntimeEnvironment;

import com.obrovio.core.globals.Global;
import com.obrovio.data.services.token.Credentials;
import com.obrovio.data.services.token.SecurityToken;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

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

    // The login gets a token; the back office tells its version, which is kept.
    @Test
    public void doLoginGetsTokenAndKeepsBackOfficeVersion() throws Exception {
        // The version must be set on the server before the login, which is where the client reads
        // it.
        server.setBackOfficeVersion("1.14.5");

        SecurityToken token = ServiceManager.doLogin(new Credentials(TestBackOffice.LOGIN, TestBackOffice.PASSWORD));

        assertNotNull(token.getToken());
        assertEquals("1.14.5", Global.BACKOFFICE_VERSION);
        // The default "1.0" is returned only when the preference is missing, so a match shows the
        // login wrote it.
        assertEquals("1.14.5", PreferencesManager.getStringPreference(
                RuntimeEnvironment.getApplication(), "backofficeVersion", "1.0"));
    }

    @Test
    public void doLoginRefusesWrongCredentials() throws Exception {
        // Wrong credentials answer null rather than throwing.
        assertNull(ServiceManager.doLogin(new Credentials(TestBackOffice.LOGIN, "otra")));
    }

    // A Body tag with attributes was not found, and the envelope from offset 5 was read as the
    // body.
    @Test
    public void doLoginReadsBodyWhoseTagHasAttributes() throws Exception {
        byte[] answer = ("<?xml version=\"1.0\" encoding=\"utf-8\"?>"
                + "<s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\">"
                + "<s:Body xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\">"
                + "<DoLoginResponse xmlns=\"http://tempuri.org/\"><DoLoginResult>abc</DoLoginResult>"
                + "</DoLoginResponse></s:Body></s:Envelope>").getBytes(StandardCharsets.UTF_8);
        // Port 0 lets the system pick a free port; the chosen one is read back when building the
        // service URL.
        HttpServer soap = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        soap.createContext("/", exchange -> {
            // The request body is consumed before the response is sent.
            exchange.getRequestBody().readAllBytes();
            // The length is fixed to the envelope's byte count, so the client reads exactly this
            // answer.
            exchange.sendResponseHeaders(200, answer.length);
            try (OutputStream os = exchange.getResponseBody()) {
                os.write(answer);
            }
        });
        soap.start();
        // Login calls now go to this stub instead of the test back office.
        Global._Config.setURLSevices("http://127.0.0.1:" + soap.getAddress().getPort() + "/");
        try {
            assertEquals("abc", ServiceManager.doLogin(new Credentials(TestBackOffice.LOGIN, TestBackOffice.PASSWORD)).getToken());
        } finally {
            // In finally, so a failed assertion still stops the stub and frees its port.
            soap.stop(0);
        }
    }
}
