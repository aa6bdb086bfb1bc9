package com.obrovio.core.receiver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.obrovio.core.activities.CoreActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppTask;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class NotificationClickReceiverTest {

    @Test
    public void channelsExistAndAClickBringsTheTaskForward() {
        Application app = RuntimeEnvironment.getApplication();
        List<String> channels = new ArrayList<>();
        for (NotificationChannel channel : app.getSystemService(NotificationManager.class).getNotificationChannels()) {
            channels.add(channel.getId());
        }
        // Sorted because only the set of ids is checked, not the order the manager gives.
        Collections.sort(channels);
        // The four channels exist with no notification posted.
        assertEquals(List.of("Messaging", "Recording", "Sync", "Tracking"), channels);

        // No task of the app: the launcher activity is started in a new task.
        new NotificationClickReceiver().onReceive(app, new Intent());
        Intent launch = shadowOf(app).getNextStartedActivity();
        assertEquals(CoreActivity.class.getName(), launch.getComponent().getClassName());
        // Starting an activity from a non-activity context needs FLAG_ACTIVITY_NEW_TASK.
        assertTrue((launch.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);

        // A running task is moved to the front.
        ActivityManager.AppTask task = ShadowAppTask.newInstance();
        // With one app task listed, the same click must move that task to the front.
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setAppTasks(List.of(task));
        new NotificationClickReceiver().onReceive(app, new Intent());
        assertTrue(((ShadowAppTask) org.robolectric.shadow.api.Shadow.extract(task)).hasMovedToFront());
    }
}
