package com.obrovio.core.plugins;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import com.obrovio.core.R;
import com.obrovio.core.activities.AmplusActivity;
import com.obrovio.gui.painter.PainterActivity;

import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.json.JSONObject;
import org.json.JSONTokener;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;

/** PGPainterPlugin opens PainterActivity and answers with the file drawn there. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PGPainterPluginTest {

    /**
     * Waits for the painter that host starts for a result, draws a horizontal line across it, saves
     * and hands the painter's result back to host. Returns the intent that started the painter.
     */
    public static Intent paint(Activity host) throws Exception {
        ShadowActivity shadow = shadowOf(host);
        Intent[] started = new Intent[1];
        // The host may start other activities meanwhile. They are drained and ignored, and the
        // first painter intent found is kept.
        PluginTestSupport.runUntil(() -> {
            ShadowActivity.IntentForResult next = shadow.getNextStartedActivityForResult();
            if (next != null && PainterActivity.class.getName().equals(next.intent.getComponent().getClassName()))
                started[0] = next.intent;
            return started[0] != null;
        });
        Intent request = started[0];
        // Robolectric does not launch started activities, so the painter is built by hand from the
        // very intent the host sent.
        PainterActivity painter = Robolectric.buildActivity(PainterActivity.class, request).setup().get();
        // Lets pending layout run so the canvas has its real size before coordinates are taken
        // from it.
        shadowOf(Looper.getMainLooper()).idle();
        View canvas = ((FrameLayout) painter.findViewById(R.id.painter_canvas)).getChildAt(0);
        long t = SystemClock.uptimeMillis();
        int y = canvas.getHeight() / 2;
        // Down near the left, move to the middle, up near the right: this gives one horizontal
        // stroke through the centre at half height, where assertDrawnLine looks.
        canvas.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, y, 0));
        canvas.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, canvas.getWidth() / 2f, y, 0));
        canvas.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, canvas.getWidth() - 10, y, 0));
        painter.findViewById(R.id.painter_save).performClick();
        // Passes the painter's own result back to the host, as the system would when the painter
        // finishes.
        shadow.receiveResult(request, shadowOf(painter).getResultCode(), shadowOf(painter).getResultIntent());
        return request;
    }

    private static void assertDrawnLine(String path) {
        Bitmap image = BitmapFactory.decodeFile(path);
        // The centre pixel lies on the stroke only if the saved image keeps the canvas's
        // proportions.
        assertEquals(Color.BLACK, image.getPixel(image.getWidth() / 2, image.getHeight() / 2));
    }

    @Test
    public void getSignatureAndGetImageFromPaintAnswerTheDrawnFile() throws Exception {
        AmplusActivity activity = PluginTestSupport.startApp();
        CordovaPlugin plugin = PluginTestSupport.plugin(activity, "PGPainterPlugin");

        // GetSignature [target, compressFormat 1 = PNG, strokeWidth]: the reply is the plain path
        PluginTestSupport.Reply reply = PluginTestSupport.execute(activity, plugin, "GetSignature", "signature", 1, 8);
        Intent request = paint(activity);
        assertTrue(request.getBooleanExtra("Signature", false));
        // GetSignature answers a bare JSON string, which nextValue turns into a Java String.
        String path = (String) new JSONTokener(reply.await(PluginResult.Status.OK)).nextValue();
        assertEquals(request.getStringExtra("ImagePath"), path);
        assertTrue(path.endsWith(".png"));
        assertDrawnLine(path);

        // GetImageFromPaint {compressFormat 0 = JPEG}: the reply is {path, size}
        reply = PluginTestSupport.execute(activity, plugin, "GetImageFromPaint", "{\"compressFormat\":0,\"strokeWidth\":8}");
        paint(activity);
        JSONObject answer = new JSONObject(reply.await(PluginResult.Status.OK));
        path = answer.getString("path");
        assertTrue(path.endsWith(".jpg"));
        // Size is in kilobytes, rounded. For example, 1536 bytes gives 1.5, which rounds to 2.
        assertEquals(Math.round(new File(path).length() / 1024.0), answer.getLong("size"));
        assertDrawnLine(path);
    }

    /** GetSignature [target, compressFormat, strokeWidth, notifyOnCancel]: a cancel answers null when asked. */
    @Test
    public void cancelledSignatureAnswersNullWhenAsked() throws Exception {
        AmplusActivity activity = PluginTestSupport.startApp();
        CordovaPlugin plugin = PluginTestSupport.plugin(activity, "PGPainterPlugin");

        PluginTestSupport.Reply reply = PluginTestSupport.execute(activity, plugin, "GetSignature", "signature", 1, 8, true);
        ShadowActivity.IntentForResult[] painter = new ShadowActivity.IntentForResult[1];
        PluginTestSupport.runUntil(() -> (painter[0] = shadowOf(activity).getNextStartedActivityForResult()) != null && painter[0].requestCode == 103);
        shadowOf(activity).receiveResult(painter[0].intent, Activity.RESULT_CANCELED, null);
        // A cancel is still OK. Only the message type tells a null answer from an empty or missing
        // one.
        reply.await(PluginResult.Status.OK);
        assertEquals(PluginResult.MESSAGE_TYPE_NULL, reply.result.getMessageType());
    }
}
