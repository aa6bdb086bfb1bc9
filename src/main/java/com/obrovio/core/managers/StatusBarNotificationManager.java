package com.obrovio.core.managers;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.obrovio.core.R;
import com.obrovio.core.activities.Common;
import com.obrovio.core.activities.messaging.InboxActivity;
import com.obrovio.core.receiver.NotificationClickReceiver;
import com.obrovio.core.util.NotificationHelper;

/**
 * Notificaciones de la barra de estado de los comandos push (canal de mensajería).
 */
public class StatusBarNotificationManager {

    public static void showNoticeNotification(Context context, String title, String text) {
        show(context, title, text, null);
    }

    /**
     * Al pulsarla se abre la bandeja de entrada.
     */
    public static void showNotificationOpenMessaging(Context context, String text) {
        // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent. FLAG_IMMUTABLE is
        // required from Android 12.
        PendingIntent intent = PendingIntent.getActivity(context, 0, new Intent(context, InboxActivity.class),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        show(context, context.getString(R.string.app_name), text, intent);
    }

    /**
     * Al pulsarla se abre la aplicación o se trae al frente (NotificationClickReceiver).
     */
    public static void showNotificationOpenMain(Context context, String text) {
        // A broadcast is used rather than an activity, so NotificationClickReceiver decides
        // whether to open the app or bring it to the front.
        PendingIntent intent = PendingIntent.getBroadcast(context, 0, new Intent(context, NotificationClickReceiver.class),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        show(context, context.getString(R.string.app_name), text, intent);
    }

    private static void show(Context context, String title, String text, PendingIntent contentIntent) {
        // PRIORITY_HIGH matters only before Android 8; from then on, the importance of the
        // messaging channel applies.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, NotificationHelper.MESSAGING_CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_stat_notify_message)
                .setContentTitle(title)
                .setContentText(text)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(text))
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setAutoCancel(true);
        // Notices have no intent, so tapping them opens nothing.
        if (contentIntent != null)
            builder.setContentIntent(contentIntent);

        // All notifications share one id, so each one replaces the one shown before it.
        NotificationManagerCompat.from(context).notify(Common.NotificationIds.NOTIFICATION_WITH_ALERT, builder.build());
    }
}
