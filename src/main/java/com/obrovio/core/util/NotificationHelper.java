package com.obrovio.core.util;

import android.app.NotificationManager;
import android.content.Context;

/**
 * Canales de notificación de la aplicación. Los nombres no dependen de los idiomas cargados,
 * porque los canales se crean aunque la inicialización no haya cargado los recursos.
 */
public class NotificationHelper {

    /**
     * These ids identify the channels to the system. Changing one creates a new channel, and the
     * old one keeps its user settings.
     */
    public static final String MESSAGING_CHANNEL_ID = "Messaging";
    public static final String TRACKING_CHANNEL_ID = "Tracking";
    public static final String RECORDING_CHANNEL_ID = "Recording";
    public static final String SYNC_CHANNEL_ID = "Sync";

    public static void createMessagingNotificationChannel(Context context) {
        // Messages use high importance so they can alert the user. The other channels stay at low
        // importance.
        NotificationUtil.createNotificationChannel(context, NotificationManager.IMPORTANCE_HIGH,
                "Mensajes", "Mensajes recibidos", MESSAGING_CHANNEL_ID);
    }

    public static void createTrackingNotificationChannel(Context context) {
        NotificationUtil.createNotificationChannel(context, NotificationManager.IMPORTANCE_LOW,
                "Seguimiento", "Seguimiento de la posición", TRACKING_CHANNEL_ID);
    }

    public static void createRecordingNotificationChannel(Context context) {
        NotificationUtil.createNotificationChannel(context, NotificationManager.IMPORTANCE_LOW,
                "Grabación", "Grabación de audio", RECORDING_CHANNEL_ID);
    }

    public static void createSyncNotificationChannel(Context context) {
        NotificationUtil.createNotificationChannel(context, NotificationManager.IMPORTANCE_LOW,
                "Sincronización", "Envío y recepción de datos", SYNC_CHANNEL_ID);
    }
}
