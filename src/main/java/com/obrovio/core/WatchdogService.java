package com.obrovio.core;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.obrovio.core.managers.AMPLogManager;

/**
 * Servicio iniciado con la pantalla principal; mantiene el proceso activo (START_STICKY) y deja
 * constancia de cuándo el sistema lo para o lo vuelve a iniciar.
 */
public class WatchdogService extends Service {

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent means the system restarted the service after killing the process, which
        // START_STICKY allows.
        AMPLogManager.info("Watchdog - Inicio" + (intent == null ? " (reinicio del sistema)" : ""));
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        AMPLogManager.info("Watchdog - Fin");
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Started only, never bound.
        return null;
    }
}
