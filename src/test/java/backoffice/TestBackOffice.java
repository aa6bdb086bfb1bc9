package backoffice;

import com.obrovio.core.data.configuration.UrlConfig;
import com.obrovio.core.globals.Global;
import com.obrovio.core.managers.ServiceManager;
import com.obrovio.data.services.token.Credentials;

import java.io.IOException;

/**
 * Starts the stand-in back office on a free loopback port, with one user, and points the app's
 * configuration (URLServices and the RestServices URL) and session credentials at it.
 */
public class TestBackOffice {

    public static final String LOGIN = "tecnico";
    public static final String PASSWORD = "clave";

    public static BackOfficeServer start() throws IOException {
        // Port 0 lets the system choose a free port, so runs on the same machine do not clash.
        BackOfficeServer server = new BackOfficeServer(0);
        server.addUser(LOGIN, PASSWORD);
        server.start();
        Global._Config.setURLSevices(server.getUrlServices());
        // Only the entry named REST_URL_NAME is repointed; other URLs keep their configured value.
        for (UrlConfig url : Global._Config.getUrls()) {
            if (ServiceManager.REST_URL_NAME.equals(url.getName())) {
                url.setUrl(server.getRestUrl());
            }
        }
        Global._Credentials = new Credentials(LOGIN, PASSWORD);
        // Cleared so no token from an earlier server is reused.
        Global._Token = null;
        return server;
    }
}
