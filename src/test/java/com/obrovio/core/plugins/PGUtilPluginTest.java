package com.obrovio.core.plugins;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintDocumentInfo;
import android.text.Html;
import android.webkit.WebView;
import android.webkit.WebViewProvider;

import com.itextpdf.text.Document;
import com.itextpdf.text.PageSize;
import com.itextpdf.text.Paragraph;
import com.itextpdf.text.pdf.PdfReader;
import com.itextpdf.text.pdf.PdfWriter;
import com.itextpdf.text.pdf.parser.PdfTextExtractor;
import com.obrovio.core.R;
import com.obrovio.core.activities.AmplusActivity;

import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Proxy;

/** ConvertHtmlToPdf (the core PGUtilPlugin, registered through its welnevo subclass). */
@RunWith(RobolectricTestRunner.class)
public class PGUtilPluginTest {

    /**
     * Stand-in for the WebView engine's print adapter (Robolectric has no HTML engine): one A4 page
     * with the text of the HTML loaded into the WebView, written with iText on its own thread a
     * little later, as Chromium's PDF writer does; or a write that fails.
     */
    static class TextPrintAdapter extends PrintDocumentAdapter {
        final WebView view;
        final String failure;

        TextPrintAdapter(WebView view, String failure) {
            this.view = view;
            this.failure = failure;
        }

        @Override
        public void onLayout(PrintAttributes oldAttributes, PrintAttributes newAttributes, CancellationSignal cancellationSignal,
                             LayoutResultCallback callback, Bundle extras) {
            // Reports a single page, with the layout marked as changed so that a write follows.
            callback.onLayoutFinished(new PrintDocumentInfo.Builder("Document").setPageCount(1).build(), true);
        }

        @Override
        public void onWrite(PageRange[] pages, ParcelFileDescriptor destination, CancellationSignal cancellationSignal,
                            WriteResultCallback callback) {
            // The HTML is read on the calling thread, before the writer thread starts. trim drops
            // the line breaks Html.fromHtml adds around paragraphs, so the extracted text matches
            // exactly.
            String text = Html.fromHtml(shadowOf(view).getLastLoadDataWithBaseURL().data, 0).toString().trim();
            new Thread(() -> {
                try {
                    // The delay makes the write finish after onWrite returns. A reply sent on
                    // return rather than on onWriteFinished would then miss the PDF.
                    Thread.sleep(300);
                    if (failure != null)
                        throw new IOException(failure);
                    Document document = new Document(PageSize.A4);
                    PdfWriter writer = PdfWriter.getInstance(document, new FileOutputStream(destination.getFileDescriptor()));
                    // Without this, document.close() would also close the stream over the caller's
                    // file descriptor.
                    writer.setCloseStream(false);
                    document.open();
                    document.add(new Paragraph(text));
                    document.close();
                    callback.onWriteFinished(pages);
                } catch (Exception e) {
                    // The message passes through unchanged, and the error test expects it as
                    // errorMessage.
                    callback.onWriteFailed(e.getMessage());
                }
            }).start();
        }
    }

    /** Runs ConvertHtmlToPdf with the adapter in place of the engine's; the page is loaded by hand. */
    private static PluginTestSupport.Reply convert(String html, String failure) throws Exception {
        AmplusActivity activity = PluginTestSupport.startApp();
        CordovaPlugin plugin = PluginTestSupport.plugin(activity, "PGUtilPlugin");
        WebView page = activity.findViewById(R.id.webview);
        // The real provider is kept, and the proxy forwards every call except
        // createPrintDocumentAdapter to it.
        Object engine = ReflectionHelpers.getField(page, "mProvider");
        PrintDocumentAdapter adapter = new TextPrintAdapter(page, failure);
        ReflectionHelpers.setField(page, "mProvider", Proxy.newProxyInstance(WebViewProvider.class.getClassLoader(),
                new Class<?>[]{WebViewProvider.class}, (proxy, method, args) ->
                        method.getName().equals("createPrintDocumentAdapter") ? adapter : method.invoke(engine, args)));

        PluginTestSupport.Reply reply = PluginTestSupport.execute(activity, plugin, "ConvertHtmlToPdf",
                new JSONObject().put("html", html).toString());
        // the engine finishes loading the page into the client the plugin set
        PluginTestSupport.runUntil(() -> shadowOf(page).getLastLoadDataWithBaseURL() != null);
        shadowOf(page).getWebViewClient().onPageFinished(page, null);
        return reply;
    }

    @Test
    public void convertHtmlToPdfRepliesWhenThePdfIsWritten() throws Exception {
        String path = new JSONObject(convert("<html><body><p>Delivery note 42</p></body></html>", null)
                .await(PluginResult.Status.OK)).getString("path");
        PdfReader pdf = new PdfReader(path);
        assertEquals("Delivery note 42", PdfTextExtractor.getTextFromPage(pdf, 1));
    }

    @Test
    public void convertHtmlToPdfRepliesWithAnErrorWhenTheWriteFails() throws Exception {
        JSONObject error = new JSONObject(convert("<p>Delivery note 43</p>", "No space left")
                .await(PluginResult.Status.ERROR));
        assertEquals("No space left", error.getString("errorMessage"));
    }
}
