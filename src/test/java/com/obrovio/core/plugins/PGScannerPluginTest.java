package com.obrovio.core.plugins;

import static com.obrovio.core.plugins.PGMapsLocationPluginTest.awaitStarted;
import static com.obrovio.core.plugins.PluginTestSupport.execute;
import static com.obrovio.core.plugins.PluginTestSupport.plugin;
import static com.obrovio.core.plugins.PluginTestSupport.runUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.hardware.Camera;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.obrovio.core.R;
import com.obrovio.core.activities.AmplusActivity;
import com.obrovio.zxing.CaptureActivity;

import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult.Status;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

/** ScanCode answers the code CaptureActivity decodes from a camera frame, or "" on cancel. */
@RunWith(RobolectricTestRunner.class)
public class PGScannerPluginTest {

    private AmplusActivity activity;
    private CordovaPlugin plugin;

    @Before
    public void setUp() {
        activity = PluginTestSupport.startApp();
        plugin = plugin(activity, "PGScannerPlugin");
        // Granted for every test so ScanCode starts CaptureActivity without a permission prompt.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA);
    }

    @Test
    public void scanCodeAnswersTheDecodedQrCode() throws Exception {
        // The extra true argument shows up as the QR_CODE scan format and as isQrCode in the
        // reply.
        PluginTestSupport.Reply reply = execute(activity, plugin, "ScanCode", "parcel", true);
        ShadowActivity.IntentForResult started = awaitStarted(activity, CaptureActivity.class);
        assertEquals("QR_CODE", started.intent.getStringExtra("SCAN_FORMATS"));

        CaptureActivity capture = Robolectric.buildActivity(CaptureActivity.class, started.intent).setup().get();
        // The preview surface comes up, then the camera delivers a frame showing the QR code.
        SurfaceHolder holder = ((SurfaceView) capture.findViewById(R.id.capture_preview)).getHolder();
        // Called by hand so the activity's camera setup has run before mCamera is read.
        capture.surfaceCreated(holder);
        Camera camera = ReflectionHelpers.getField(capture, "mCamera");
        // The frame is sized from the camera's own preview size, so it matches the dimensions the
        // decoder reads.
        Camera.Size size = camera.getParameters().getPreviewSize();
        shadowOf(camera).invokePreviewCallback(qrFrame("PKG-0042-ES", size.width, size.height));
        // Decoding may finish on another thread, so the test waits until the activity is finishing
        // with its result set.
        runUntil(capture::isFinishing);

        shadowOf(activity).receiveResult(started.intent, shadowOf(capture).getResultCode(), shadowOf(capture).getResultIntent());

        JSONObject json = new JSONObject(reply.await(Status.OK));
        assertEquals("PKG-0042-ES", json.getString("barcodeNum"));
        assertEquals("parcel", json.getString("target"));
        assertTrue(json.getBoolean("isQrCode"));
    }

    @Test
    public void cancelledScanAnswersEmptyCode() throws Exception {
        PluginTestSupport.Reply reply = execute(activity, plugin, "ScanCode", "parcel");
        ShadowActivity.IntentForResult started = awaitStarted(activity, CaptureActivity.class);

        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_CANCELED, null);

        assertEquals("", new JSONObject(reply.await(Status.OK)).getString("barcodeNum"));
    }

    /** An NV21 preview frame (luminance plane, then chroma) of a QR code on white. */
    private static byte[] qrFrame(String text, int width, int height) throws Exception {
        // The code is a square that fits the shorter side and is centred. For example, 640x480
        // gives side 480, left 80, top 0 and a frame of 460800 bytes.
        int side = Math.min(width, height);
        BitMatrix matrix = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, side, side);
        byte[] frame = new byte[width * height * 3 / 2];
        // 0x80 is neutral chroma, so the frame has no colour. The luminance bytes are overwritten
        // below.
        java.util.Arrays.fill(frame, (byte) 0x80);
        int left = (width - side) / 2;
        int top = (height - side) / 2;
        for (int y = 0; y < height; y++)
            for (int x = 0; x < width; x++) {
                boolean dark = x >= left && x < left + side && y >= top && y < top + side && matrix.get(x - left, y - top);
                // Only the first width*height bytes, the luminance plane, are written: 0 for dark
                // modules and 0xFF elsewhere.
                frame[y * width + x] = dark ? 0 : (byte) 0xFF;
            }
        return frame;
    }
}
