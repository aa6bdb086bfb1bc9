package com.obrovio.core;

import android.app.Application;

import androidx.annotation.NonNull;

/**
 * Inicializa la aplicación en cada arranque del proceso (desde API 29 CoreActivity no llama a
 * Init.initialize). WorkManager se inicializa bajo demanda con esta configuración.
 */
public class AmplusApplication extends Application implements androidx.work.Configuration.Provider {

    @Override
    public void onCreate() {
        super.onCreate();
        // Runs at every process start, including a start made only for a background worker, and
        // before any activity or service is created.
        Init.initialize(this);
    }

    @NonNull
    @Override
    public androidx.work.Configuration getWorkManagerConfiguration() {
        return new androidx.work.Configuration.Builder().build();
    }
}
