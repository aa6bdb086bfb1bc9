package com.obrovio.core.plugins;

import static com.obrovio.core.plugins.PluginTestSupport.execute;
import static com.obrovio.core.plugins.PluginTestSupport.plugin;
import static com.obrovio.core.plugins.PluginTestSupport.runUntil;
import static org.junit.Assert.assertEquals;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;

import com.obrovio.core.activities.AmplusActivity;

import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult.Status;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** PGUIPlugin actions through the PluginManager of the started app. */
@RunWith(RobolectricTestRunner.class)
public class PGUIPluginTest {

    /**
     * Months here run from 1, so month 3 appears as DatePicker month 2 (checked below).
     */
    private static final String INPUT = "{\"day\":5,\"month\":3,\"year\":2024,\"hour\":10,\"minute\":30,\"second\":15}";

    private AmplusActivity activity;
    private CordovaPlugin plugin;

    @Before
    public void setUp() {
        activity = PluginTestSupport.startApp();
        plugin = plugin(activity, "PGUIPlugin");
    }

    @Test
    public void progressBarIsShownThenDismissed() throws Exception {
        // The reply can come before the dialog shows, so the test waits for the dialog itself.
        execute(activity, plugin, "ShowProgressBar", "Sync", "Sending data").await(Status.OK);
        Dialog dialog = awaitDialog(ProgressDialog.class);

        execute(activity, plugin, "DismissProgressBar").await(Status.OK);
        // Dismissal may also land after the reply.
        runUntil(() -> !dialog.isShowing());
    }

    @Test
    public void datePickerAnswersPickedDateWithRequestedTime() throws Exception {
        PluginTestSupport.Reply reply = execute(activity, plugin, "OpenDatePicker", INPUT);
        DatePickerDialog dialog = (DatePickerDialog) awaitDialog(DatePickerDialog.class);
        assertEquals(2, dialog.getDatePicker().getMonth());

        // updateDate counts months from 0, so 6 comes back as 7. The time of day is kept from
        // INPUT.
        dialog.updateDate(2025, 6, 20);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        assertDateTime(new JSONObject(reply.await(Status.OK)), 20, 7, 2025, 10, 30, 15);
    }

    @Test
    public void timePickerAnswersPickedTime() throws Exception {
        PluginTestSupport.Reply reply = execute(activity, plugin, "OpenTimePicker", INPUT);
        TimePickerDialog dialog = (TimePickerDialog) awaitDialog(TimePickerDialog.class);

        dialog.updateTime(8, 45);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        // The time picker has no seconds, so second drops to 0 while the date stays as in INPUT.
        assertDateTime(new JSONObject(reply.await(Status.OK)), 5, 3, 2024, 8, 45, 0);
    }

    @Test
    public void dateTimePickerAnswersPickedDateAndTime() throws Exception {
        PluginTestSupport.Reply reply = execute(activity, plugin, "OpenDateTimePicker", INPUT);
        DatePickerDialog dateDialog = (DatePickerDialog) awaitDialog(DatePickerDialog.class);
        // Month 0 comes back as 1. The time picker only opens after this date is confirmed.
        dateDialog.updateDate(2025, 0, 31);
        dateDialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        TimePickerDialog timeDialog = (TimePickerDialog) awaitDialog(TimePickerDialog.class);
        timeDialog.updateTime(23, 5);
        timeDialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        assertDateTime(new JSONObject(reply.await(Status.OK)), 31, 1, 2025, 23, 5, 0);
    }

    @Test
    public void setOrientationReachesActivityAndRejectsUnknownValue() throws Exception {
        execute(activity, plugin, "SetOrientation", "{\"orientation\":\"landscape\"}").await(Status.OK);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_USER_LANDSCAPE, activity.getRequestedOrientation());

        // Matching is case-sensitive. A rejected value leaves the earlier orientation in place.
        String error = execute(activity, plugin, "SetOrientation", "{\"orientation\":\"Landscape\"}").await(Status.ERROR);
        assertEquals(100, new JSONObject(error).getInt("errorCode"));
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_USER_LANDSCAPE, activity.getRequestedOrientation());
    }

    /** The showing dialog of the given type (the app may show its own dialogs meanwhile). */
    private static Dialog awaitDialog(Class<?> type) throws Exception {
        Dialog[] found = new Dialog[1];
        runUntil(() -> {
            // Dismissed dialogs stay in this list, hence the isShowing check. If several match,
            // the last one listed wins.
            for (Dialog dialog : ShadowDialog.getShownDialogs())
                if (type.isInstance(dialog) && dialog.isShowing())
                    found[0] = dialog;
            return found[0] != null;
        });
        return found[0];
    }

    private static void assertDateTime(JSONObject json, int day, int month, int year, int hour, int minute, int second) throws Exception {
        assertEquals(day, json.getInt("day"));
        assertEquals(month, json.getInt("month"));
        assertEquals(year, json.getInt("year"));
        assertEquals(hour, json.getInt("hour"));
        assertEquals(minute, json.getInt("minute"));
        assertEquals(second, json.getInt("second"));
    }
}
