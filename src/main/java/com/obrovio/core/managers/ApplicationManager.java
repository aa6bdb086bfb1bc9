package com.obrovio.core.managers;

import com.obrovio.core.globals.Global;
import com.obrovio.data.services.applications.ApplicationVersion;

import java.util.ArrayList;

/**
 * The applications installed on the device: the loaded application (Global._App).
 */
public class ApplicationManager {

    /**
     * At most one entry, Global._App; an empty list when it is null.
     */
    public static ArrayList<ApplicationVersion> getApplicationsListFromDisk() {
        ArrayList<ApplicationVersion> apps = new ArrayList<>();
        if (Global._App != null) {
            apps.add(Global._App);
        }
        return apps;
    }

    public static ApplicationVersion loadAppFromDisk(String idApplication) {
        for (ApplicationVersion app : getApplicationsListFromDisk()) {
            // Compares the string form of the id value. Gives null when nothing matches.
            if (app.getIdApplication().getValue().toString().equals(idApplication)) {
                return app;
            }
        }
        return null;
    }
}
