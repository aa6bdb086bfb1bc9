package com.obrovio.core.tracking;

import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import com.obrovio.core.activities.Common;
import com.obrovio.core.managers.AMPLogManager;

/**
 * Servicio de seguimiento de la sesión. Se detiene al cerrar la sesión y al finalizar la
 * aplicación, quitando su notificación.
 */
public class TrackingService extends Service {

    public static void stop(Context context) {
        context.stopService(new Intent(context, TrackingService.class));
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        AMPLogManager.info("Tracking - Inicio");
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).cancel(Common.NotificationIds.TRACKING);
        AMPLogManager.info("Tracking - Fin");
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
