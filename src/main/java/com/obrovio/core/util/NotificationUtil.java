package com.obrovio.core.util;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;

public class NotificationUtil {

    /**
     * Channels exist only from Android 8; on older versions this does nothing.
     */
    public static void createNotificationChannel(Context context, int importance, String name, String description, String channelId) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager notificationManager = context.getSystemService(NotificationManager.class);

            NotificationChannel notificationChannel = new NotificationChannel(channelId, name, importance);
            notificationChannel.setDescription(description);

            // Creating a channel with an existing id updates its name and description rather than
            // adding a second channel.
            notificationManager.createNotificationChannel(notificationChannel);
        }
    }

    /**
     * On versions before Android 8 there are no channels, so this does nothing.
     */
    public static void deleteNotificationChannel(Context context, String channelId) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager notificationManager = context.getSystemService(NotificationManager.class);
            notificationManager.deleteNotificationChannel(channelId);
        }
    }
}
