package com.obrovio.signaturelib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;

import com.obrovio.core.plugins.PGPainterPluginTest;
import com.welnevo.trackandtrace.plugin.PGPDFPluginTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

/** SignDocumentActivity in multiple mode: a placed signature, saving it and signing again. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SignDocumentActivityTest {

    private final Context context = RuntimeEnvironment.getApplication();

    /** Opens a one-page PDF for signing into output, with a signature painted and placed on it. */
    private SignDocumentActivity signed(File output) throws Exception {
        // A one-page PDF written to the cache by the PDF plugin test's helper.
        File input = PGPDFPluginTest.pdf(context.getCacheDir(), "delivery.pdf", 1);
        Intent intent = new Intent(context, SignDocumentActivity.class)
                .putExtra("input_filepath", input.getPath())
                .putExtra("output_filepath", output.getPath())
                .putExtra("multiple", true);
        SignDocumentActivity sign = Robolectric.buildActivity(SignDocumentActivity.class, intent).setup().get();
        // Lets work posted while the document opens run before the button is used.
        shadowOf(Looper.getMainLooper()).idle();
        sign.findViewById(R.id.sign_button).performClick();
        // The first click starts a signature; paint then draws one.
        PGPainterPluginTest.paint(sign);
        shadowOf(Looper.getMainLooper()).idle();
        return sign;
    }

    /** Signs again, confirming that the placed signature is saved first. */
    private static void saveAndSignAgain(SignDocumentActivity sign) {
        sign.findViewById(R.id.sign_button).performClick();
        // The positive button of the prompt saves the placed signature before signing again.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void upWarnsWhileTheSignatureIsUnsavedAndNotOnceItIsSaved() throws Exception {
        File output = new File(context.getCacheDir(), "signed.pdf");
        SignDocumentActivity sign = signed(output);

        // Up with an unsaved signature prompts instead of finishing.
        shadowOf(sign).clickMenuItem(android.R.id.home);
        assertFalse(sign.isFinishing());
        AlertDialog discard = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(discard.isShowing());
        // Negative dismisses the prompt and keeps the activity open with its signature.
        discard.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();

        saveAndSignAgain(sign);
        // The save wrote the output.
        assertTrue(output.exists());
        shadowOf(sign).clickMenuItem(android.R.id.home);
        // Nothing is unsaved now, so up finishes at once.
        assertTrue(sign.isFinishing());
    }

    @Test
    public void aSaveThatCannotWriteBeforeSigningAgainShowsTheError() throws Exception {
        // Its parent directory does not exist, so the save cannot write.
        File output = new File(context.getCacheDir(), "missing/signed.pdf");
        SignDocumentActivity sign = signed(output);

        saveAndSignAgain(sign);

        assertEquals(sign.getString(R.string.sign_error), ShadowToast.getTextOfLatestToast());
        assertFalse(output.exists());
    }
}
