package com.welnevo.trackandtrace.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.itextpdf.text.pdf.PdfArray;
import com.itextpdf.text.pdf.PdfDictionary;
import com.itextpdf.text.pdf.PdfName;
import com.itextpdf.text.pdf.PdfReader;
import com.obrovio.core.AppLauncher;
import com.obrovio.core.activities.AmplusActivity;
import com.obrovio.core.plugins.PGPainterPluginTest;
import com.obrovio.signaturelib.R;
import com.obrovio.signaturelib.SignDocumentActivity;

import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

/** SignPdf of the welnevo PGUtilPlugin, signed in SignDocumentActivity with PainterActivity. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PGUtilPluginTest {

    @Test
    public void signPdfStampsTheSignatureOnThePageAndAnswersTheSignedFile() throws Exception {
        AmplusActivity activity = AppLauncher.start().get();
        CordovaPlugin plugin = AppLauncher.plugin(activity, "PGUtilPlugin");
        File input = PGPDFPluginTest.pdf(activity.getCacheDir(), "delivery.pdf", 2);

        PGPDFPluginTest.Reply reply = new PGPDFPluginTest.Reply(activity);
        // position omitted = 0, bottom left
        plugin.execute("SignPdf", new JSONArray().put(new JSONObject().put("path", input.getPath()).toString()), reply);
        // SignDocumentActivity may be started after execute returns, so this polls up to 1000
        // times with 10 ms sleeps (about 10 s), idling the main looper each time so posted work
        // runs. If it never starts, request stays null.
        Intent request = null;
        for (int i = 0; i < 1000 && request == null; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
            Intent next = shadowOf(activity).getNextStartedActivity();
            // Any other started activity is skipped. Only an intent naming SignDocumentActivity
            // ends the wait.
            if (next != null && SignDocumentActivity.class.getName().equals(next.getComponent().getClassName()))
                request = next;
        }

        SignDocumentActivity sign = Robolectric.buildActivity(SignDocumentActivity.class, request).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        sign.findViewById(R.id.sign_button).performClick();
        PGPainterPluginTest.paint(sign);
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(sign).clickMenuItem(R.id.saveButton);
        assertTrue(sign.isFinishing());
        // This hands the sign activity's result code and intent back to the starting activity,
        // which is what makes the plugin answer reply.
        shadowOf(activity).receiveResult(request, shadowOf(sign).getResultCode(), shadowOf(sign).getResultIntent());

        JSONObject answer = new JSONObject(reply.result.getMessage());
        assertEquals(1, answer.getInt("resultCode"));
        PdfReader signed = new PdfReader(answer.getString("path"));
        assertEquals(2, signed.getNumberOfPages());
        // The input has 2 pages, and the stamp goes on page 1 only, so page 2 has no annotation
        // array at all.
        assertNull(signed.getPageN(2).getAsArray(PdfName.ANNOTS));
        PdfArray annots = signed.getPageN(1).getAsArray(PdfName.ANNOTS);
        assertEquals(1, annots.size());
        PdfDictionary stamp = annots.getAsDict(0);
        assertEquals(PdfName.STAMP, stamp.getAsName(PdfName.SUBTYPE));
        // at the bottom left corner of the page
        PdfArray rect = stamp.getAsArray(PdfName.RECT);
        // RECT is llx, lly, urx, ury. The lower-left corner must be within 1 pt of 0,0, and the
        // upper-right beyond 10 pt, so the stamp is not empty.
        assertEquals(0, rect.getAsNumber(0).floatValue(), 1);
        assertEquals(0, rect.getAsNumber(1).floatValue(), 1);
        assertTrue(rect.getAsNumber(2).floatValue() > 10 && rect.getAsNumber(3).floatValue() > 10);
    }
}
