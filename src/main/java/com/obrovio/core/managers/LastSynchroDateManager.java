package com.obrovio.core.managers;

import com.obrovio.core.globals.Global;

/**
 * Fechas de la última sincronización de cada entidad (tabla _Last_Synchro_Date).
 */
public class LastSynchroDateManager {

    /**
     * La fecha (dd/MM/yyyy HH:mm:ss) de la última sincronización de la entidad, o null si no hay.
     */
    public static String getLastSynchroDateForEntity(String idApplication, String entityName) {
        // The stored value is returned as is; null means the entity has no recorded
        // synchronization.
        return Global.getDatabaseManager().getLastSynchroDate(idApplication, entityName);
    }
}
