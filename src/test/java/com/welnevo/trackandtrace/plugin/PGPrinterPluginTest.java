package com.welnevo.trackandtrace.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Looper;

import com.obrovio.core.AppLauncher;
import com.obrovio.core.activities.AmplusActivity;
import com.obrovio.core.managers.PreferencesManager;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

/** PGPrinterPlugin through the PluginManager of the started app; the printer is the Bluetooth socket. */
@RunWith(RobolectricTestRunner.class)
public class PGPrinterPluginTest {

    private static final String PRINTER = "00:11:22:33:44:55";

    private AmplusActivity activity;
    private CordovaPlugin plugin;

    static class Reply extends CallbackContext {
        volatile PluginResult result;

        Reply(AmplusActivity activity) {
            super("test", AppLauncher.appView(activity));
        }

        @Override
        public void sendPluginResult(PluginResult pluginResult) {
            result = pluginResult;
        }
    }

    @Before
    public void setUp() throws Exception {
        activity = AppLauncher.start().get();
        plugin = AppLauncher.plugin(activity, "PGPrinterPlugin");
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN);
        shadowOf(((BluetoothManager) activity.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter()).setEnabled(true);
    }

    @Test
    public void printsAPortraitImageScaledToTheGivenWidth() throws Exception {
        PreferencesManager.putStringPreference(activity, "defaultPrinter", "{\"address\":\"" + PRINTER + "\",\"name\":\"LP3\"}");
        Bitmap image = Bitmap.createBitmap(8, 16, Bitmap.Config.ARGB_8888);
        image.eraseColor(Color.BLACK);
        File file = new File(activity.getCacheDir(), "ticket.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            image.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        BluetoothSocket socket = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(PRINTER)
                .createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"));
        InputStream printer = shadowOf(socket).getOutputStreamSink();

        JSONObject graphic = new JSONObject().put("path", file.getPath()).put("width", 16).put("height", 0);
        JSONObject request = new JSONObject().put("data", new JSONArray().put(new JSONObject().put("key", "writeGraphic").put("value", graphic)));
        Reply reply = new Reply(activity);
        plugin.execute("Print", new JSONArray().put(request.toString()), reply);

        ByteArrayOutputStream received = new ByteArrayOutputStream();
        long end = System.currentTimeMillis() + 20000;
        while ((reply.result == null || printer.available() > 0) && System.currentTimeMillis() < end) {
            if (printer.available() > 0) {
                byte[] chunk = new byte[printer.available()];
                received.write(chunk, 0, printer.read(chunk));
            } else {
                Thread.sleep(10);
            }
        }
        assertEquals(reply.result.getMessage(), PluginResult.Status.OK.ordinal(), reply.result.getStatus());

        // DocumentLP's data without the "{}" of its header: 16 x 32 black dots, each row "G" FF 02 00 66
        // on the 832-dot head, then the plugin's closing line break.
        StringBuilder rows = new StringBuilder();
        for (int i = 0; i < 32; i++) {
            rows.append("G\u00ff\u0002\u0000\u0066");
        }
        assertEquals("\u001bEZ{LP}\u001bB" + rows + "\u001bE\u001b@\r\n",
                new String(received.toByteArray(), StandardCharsets.ISO_8859_1));
    }

    @Test
    public void printCalledOffTheMainThreadOffersTheStoredPrinters() throws Exception {
        PreferencesManager.putStringPreference(activity, "storedPrinters", "[{\"address\":\"" + PRINTER + "\",\"name\":\"LP3\"}]");
        JSONObject request = new JSONObject().put("data", new JSONArray().put(new JSONObject().put("key", "newLine").put("value", true)));
        Reply reply = new Reply(activity);
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        // the JS bridge calls plugins on a thread of its own
        Thread bridge = new Thread(() -> {
            try {
                plugin.execute("Print", new JSONArray().put(request.toString()), reply);
            } catch (JSONException e) {
                throw new RuntimeException(e);
            }
        });
        bridge.start();
        bridge.join();
        long end = System.currentTimeMillis() + 20000;
        while (ShadowAlertDialog.getLatestAlertDialog() == before && reply.result == null && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }

        assertNull(reply.result == null ? null : reply.result.getMessage());
        assertEquals("LP3", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getItems()[0]);
    }

    @Test
    public void removeDefaultPrinterForgetsIt() throws Exception {
        PreferencesManager.putStringPreference(activity, "defaultPrinter", "{\"address\":\"" + PRINTER + "\",\"name\":\"LP3\"}");
        Reply reply = new Reply(activity);
        plugin.execute("RemoveDefaultPrinter", new JSONArray(), reply);

        assertEquals(PluginResult.Status.OK.ordinal(), reply.result.getStatus());
        assertEquals("", PreferencesManager.getStringPreference(activity, "defaultPrinter", ""));
    }
}
