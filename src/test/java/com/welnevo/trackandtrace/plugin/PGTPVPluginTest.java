package com.welnevo.trackandtrace.plugin;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Looper;

import com.obrovio.core.AppLauncher;
import com.obrovio.core.activities.AmplusActivity;

import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

/** PGTPVPlugin's Pay through the PluginManager of the started app; the payment app is an intent. */
@RunWith(RobolectricTestRunner.class)
public class PGTPVPluginTest {

    /**
     * The whole request travels as one JSON string argument.
     */
    private static final String PAY_REQUEST = "{\"amount\":12.5,\"invoice\":\"F-001\"}";

    private AmplusActivity activity;
    private CordovaPlugin plugin;

    @Before
    public void setUp() throws Exception {
        activity = AppLauncher.start().get();
        plugin = AppLauncher.plugin(activity, "PGTPVPlugin");
        // The permissions are granted up front so the plugin does not stop to ask for them.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        shadowOf(((BluetoothManager) activity.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter()).setEnabled(true);
    }

    /**
     * This reuses the printer test's Reply, which keeps the latest result in a volatile field that
     * the polling loop can read.
     */
    private PGPrinterPluginTest.Reply pay() throws Exception {
        PGPrinterPluginTest.Reply reply = new PGPrinterPluginTest.Reply(activity);
        plugin.execute("Pay", new JSONArray().put(PAY_REQUEST), reply);
        return reply;
    }

    /**
     * Polls for up to 20 s, idling the main looper each round so posted work runs. On timeout it
     * returns quietly and leaves the failure to the next assertion.
     */
    private static void runUntil(java.util.function.BooleanSupplier condition) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    @Test
    public void payHandsTheAmountToThePaymentAppAndAnswersItsResult() throws Exception {
        PackageInfo paymentApp = new PackageInfo();
        paymentApp.packageName = "es.android.redsys.mPOS.movil";
        paymentApp.applicationInfo = new ApplicationInfo();
        paymentApp.applicationInfo.packageName = paymentApp.packageName;
        // Installing the package lets the plugin find the payment app instead of offering its
        // install.
        shadowOf(activity.getPackageManager()).installPackage(paymentApp);
        PGPrinterPluginTest.Reply reply = pay();

        ShadowActivity shadow = shadowOf(activity);
        ShadowActivity.IntentForResult[] started = new ShadowActivity.IntentForResult[1];
        // Other activities started for a result are skipped until request code 1000; the lambda
        // stores the match in started[0].
        runUntil(() -> (started[0] = shadow.getNextStartedActivityForResult()) != null && started[0].requestCode == 1000);
        Intent request = started[0].intent;
        assertEquals("es.redsys.paysys.mPOSRedsys_PAYMENT_REQUEST", request.getAction());
        // only the payment app itself may take the request
        assertEquals("es.android.redsys.mPOS.movil", request.getPackage());
        // A delta of 0 works because 12.5 is exact as a double.
        assertEquals(12.5, request.getDoubleExtra("amount", 0), 0);
        assertEquals("F-001", request.getStringExtra("invoice"));

        // The result intent is fed back as the payment app's answer, with its extras under the
        // names the plugin reads.
        shadow.receiveResult(request, Activity.RESULT_OK, new Intent()
                .putExtra("AUTORIZATION_NUMBER", "123456")
                .putExtra("IDENTIFIER_RTS", "RTS-1")
                .putExtra("STATE", "F"));
        runUntil(() -> reply.result != null);

        assertEquals(PluginResult.Status.OK.ordinal(), reply.result.getStatus());
        JSONObject response = new JSONObject(reply.result.getMessage());
        // No ticket was produced, so ticketPath is an empty string.
        assertEquals("", response.getString("ticketPath"));
        assertEquals("123456", response.getString("authNumber"));
        assertEquals("RTS-1", response.getString("identifier"));
        assertEquals("F", response.getString("state"));
    }

    @Test
    public void payWithoutThePaymentAppOffersItsInstallAndGivesNoResult() throws Exception {
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        PGPrinterPluginTest.Reply reply = pay();
        // The test waits for a dialog other than the one shown before the call, so a dialog left
        // from earlier does not count.
        runUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != before);

        // The negative button turns down the install.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        runUntil(() -> reply.result != null);

        // A NO_RESULT reply is still sent, which is why the wait above ends.
        assertEquals(PluginResult.Status.NO_RESULT.ordinal(), reply.result.getStatus());
    }
}
