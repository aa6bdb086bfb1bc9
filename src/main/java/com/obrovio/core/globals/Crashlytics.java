package com.obrovio.core.globals;

import com.obrovio.core.managers.AMPLogManager;

import java.util.HashMap;
import java.util.Map;

/**
 * Claves personalizadas de los informes de errores. Firebase Crashlytics no está disponible en
 * esta compilación: las claves se guardan aquí y se registran en el log.
 */
public class Crashlytics {

    private static final Map<String, String> mCustomKeys = new HashMap<>();

    /**
     * Synchronized because the HashMap is shared by all threads. A repeated key replaces the
     * earlier value, and every call is logged.
     */
    public static synchronized void setCustomKey(String key, String value) {
        mCustomKeys.put(key, value);
        AMPLogManager.info("Crashlytics - " + key + ": " + value);
    }
}
