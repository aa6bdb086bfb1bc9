package com.welnevo.trackandtrace.plugin;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;

import com.itextpdf.text.Document;
import com.itextpdf.text.PageSize;
import com.itextpdf.text.Paragraph;
import com.itextpdf.text.Rectangle;
import com.itextpdf.text.pdf.PdfDictionary;
import com.itextpdf.text.pdf.PdfFormField;
import com.itextpdf.text.pdf.PdfName;
import com.itextpdf.text.pdf.PdfReader;
import com.itextpdf.text.pdf.PdfWriter;
import com.itextpdf.text.pdf.RadioCheckField;
import com.itextpdf.text.pdf.TextField;
import com.itextpdf.text.pdf.parser.ImageRenderInfo;
import com.itextpdf.text.pdf.parser.Matrix;
import com.itextpdf.text.pdf.parser.PdfReaderContentParser;
import com.itextpdf.text.pdf.parser.PdfTextExtractor;
import com.itextpdf.text.pdf.parser.RenderListener;
import com.itextpdf.text.pdf.parser.TextRenderInfo;
import com.obrovio.core.AppLauncher;
import com.obrovio.core.activities.AmplusActivity;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/** FillPDF, MergePDF and PrintPDF of PGPDFPlugin through the PluginManager of the started app. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PGPDFPluginTest {

    private AmplusActivity activity;
    private CordovaPlugin plugin;

    /**
     * Keeps only the first result; any later result sent by the plugin is ignored.
     */
    static class Reply extends CallbackContext {
        PluginResult result;

        Reply(AmplusActivity activity) {
            super("test", AppLauncher.appView(activity));
        }

        @Override
        public void sendPluginResult(PluginResult pluginResult) {
            if (result == null)
                result = pluginResult;
        }
    }

    @Before
    public void setUp() throws Exception {
        activity = AppLauncher.start().get();
        plugin = AppLauncher.plugin(activity, "PGPDFPlugin");
    }

    /** Runs the action; the plugin answers on the calling thread. Returns the "path" of the reply. */
    private String run(String action, String... args) throws Exception {
        Reply reply = new Reply(activity);
        plugin.execute(action, new JSONArray(args), reply);
        // The reply's message is the assertion text, so a failure shows the plugin's error.
        // getStatus returns the ordinal, not the enum.
        assertEquals(reply.result.getMessage(), PluginResult.Status.OK.ordinal(), reply.result.getStatus());
        return new JSONObject(reply.result.getMessage()).getString("path");
    }

    /** Writes an A4 PDF of the given pages into dir; page i reads "name page i". */
    public static File pdf(File dir, String name, int pages) throws Exception {
        File file = new File(dir, name);
        Document document = new Document(PageSize.A4);
        PdfWriter.getInstance(document, new FileOutputStream(file));
        document.open();
        for (int i = 1; i <= pages; i++) {
            // iText ignores newPage on a page that is still empty, so this loop yields exactly the
            // given number of pages.
            document.newPage();
            document.add(new Paragraph(name + " page " + i));
        }
        document.close();
        return file;
    }

    private File png(String name, int width, int height) throws Exception {
        File file = new File(activity.getCacheDir(), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            // The bitmap is left blank; only its size matters for the image checks.
            Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    @Test
    public void fillPdfFillsTextCheckAndImageFields() throws Exception {
        File form = new File(activity.getCacheDir(), "form.pdf");
        Document document = new Document(PageSize.A4);
        PdfWriter writer = PdfWriter.getInstance(document, new FileOutputStream(form));
        document.open();
        document.add(new Paragraph("Form"));
        // A Rectangle takes lower-left x and y, then upper-right x and y, in points.
        writer.addAnnotation(new TextField(writer, new Rectangle(50, 700, 250, 720), "name").getTextField());
        RadioCheckField check = new RadioCheckField(writer, new Rectangle(50, 650, 70, 670), "agree", "Yes");
        check.setCheckType(RadioCheckField.TYPE_CROSS);
        writer.addAnnotation(check.getCheckField());
        // a second box whose appearance states list "Off" before its checked state
        RadioCheckField late = new RadioCheckField(writer, new Rectangle(50, 600, 70, 620), "late", "Yes");
        late.setCheckType(RadioCheckField.TYPE_CROSS);
        PdfFormField lateField = late.getCheckField();
        PdfDictionary normal = lateField.getAsDict(PdfName.AP).getAsDict(PdfName.N);
        // The rebuilt dictionary keeps both appearance streams. The plugin must still pick "Yes"
        // as the checked state even though "Off" is listed first.
        PdfDictionary offFirst = new PdfDictionary();
        offFirst.put(PdfName.Off, normal.get(PdfName.Off));
        offFirst.put(new PdfName("Yes"), normal.get(new PdfName("Yes")));
        lateField.getAsDict(PdfName.AP).put(PdfName.N, offFirst);
        writer.addAnnotation(lateField);
        document.close();
        // The first image is scaled down into its 100 x 100 box; the second fits its box and keeps its size.
        JSONObject fields = new JSONObject()
                .put("textfield", new JSONArray().put(new JSONObject().put("id", "name").put("value", "Ana Ruiz")))
                .put("checkfield", new JSONArray().put(new JSONObject().put("id", "agree").put("checked", true))
                        .put(new JSONObject().put("id", "late").put("checked", true)))
                .put("imagefield", new JSONArray()
                        .put(new JSONObject().put("path", png("big.png", 200, 200).getPath()).put("rect", new JSONArray("[300,300,100,100]")).put("page", 1))
                        .put(new JSONObject().put("path", png("small.png", 40, 20).getPath()).put("rect", new JSONArray("[300,100,100,100]")).put("page", 1)));

        // The arguments are an empty first value, the form path and the fields as JSON; the
        // reply's path is the filled file.
        PdfReader filled = new PdfReader(run("FillPDF", "", form.getPath(), fields.toString()));

        // No AcroForm fields remain, so the filled form has been flattened.
        assertTrue(filled.getAcroFields().getFields().isEmpty());
        // the value, then the crosses of the checked boxes (their "on" appearance)
        assertTrue(PdfTextExtractor.getTextFromPage(filled, 1).endsWith("Ana Ruiz\n\u2718\n\u2718"));
        List<float[]> images = new ArrayList<>();
        new PdfReaderContentParser(filled).processContent(1, new RenderListener() {
            public void renderImage(ImageRenderInfo info) {
                Matrix m = info.getImageCTM();
                // I31 and I32 give the image's lower-left corner; I11 and I22 give its drawn width
                // and height in points.
                images.add(new float[]{m.get(Matrix.I31), m.get(Matrix.I32), m.get(Matrix.I11), m.get(Matrix.I22)});
            }
            public void beginTextBlock() {}
            public void renderText(TextRenderInfo info) {}
            public void endTextBlock() {}
        });
        assertEquals(2, images.size());
        // The 200 x 200 image is scaled by 0.5 to fill the 100 x 100 box at (300, 300).
        assertArrayEquals(new float[]{300, 300, 100, 100}, images.get(0), 0.01f);
        // The 40 x 20 image is drawn at one point per pixel at the box's lower-left corner, not
        // stretched.
        assertArrayEquals(new float[]{300, 100, 40, 20}, images.get(1), 0.01f);
    }

    @Test
    public void mergePdfJoinsTwoFilesAndCopiesOne() throws Exception {
        // One page from a.pdf plus two from b.pdf makes three.
        String two = new JSONArray().put(pdf(activity.getCacheDir(), "a.pdf", 1).getPath())
                .put(pdf(activity.getCacheDir(), "b.pdf", 2).getPath()).toString();
        PdfReader merged = new PdfReader(run("MergePDF", "", two));
        assertEquals(3, merged.getNumberOfPages());
        // The last page being b.pdf's second page shows the files are joined in the given order.
        assertEquals("b.pdf page 2", PdfTextExtractor.getTextFromPage(merged, 3));

        String one = new JSONArray().put(pdf(activity.getCacheDir(), "c.pdf", 2).getPath()).toString();
        // A single input is still answered with a file of its own, with its two pages intact.
        assertEquals(2, new PdfReader(run("MergePDF", "", one)).getNumberOfPages());
    }

    @Test
    public void printPdfHandsTheFileToAPrintApp() throws Exception {
        File file = pdf(activity.getCacheDir(), "print.pdf", 1);
        // For PrintPDF the reply's path field is the text "OK".
        assertEquals("OK", run("PrintPDF", "", file.getPath()));

        Intent print = shadowOf(activity).getNextStartedActivity();
        // Other activities may start first, so started intents are skipped until the print action
        // appears.
        while (!"org.androidprinting.intent.action.PRINT".equals(print.getAction()))
            print = shadowOf(activity).getNextStartedActivity();
        assertEquals("application/pdf", print.getType());
        // The file goes out as a content URI with a read grant, so the print app can open it
        // without file access.
        assertEquals("content", print.getData().getScheme());
        assertTrue((print.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        try (InputStream in = activity.getContentResolver().openInputStream(print.getData())) {
            // The print app receives exactly the bytes of the original file.
            assertArrayEquals(Files.readAllBytes(file.toPath()), in.readAllBytes());
        }
    }
}
