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
import java.lang.reflect.Proxy;

/** J30: ConvertHtmlToPdf (the core PGUtilPlugin, registered through its welnevo subclass). */
@RunWith(RobolectricTestRunner.class)
public class PGUtilPluginTest {

    /**
     * Stand-in for the WebView engine's print adapter (Robolectric has no HTML engine): one A4 page
     * with the text of the HTML loaded into the WebView, written with iText.
     */
    static class TextPrintAdapter extends PrintDocumentAdapter {
        final WebView view;

        TextPrintAdapter(WebView view) {
            this.view = view;
        }

        @Override
        public void onLayout(PrintAttributes oldAttributes, PrintAttributes newAttributes, CancellationSignal cancellationSignal,
                             LayoutResultCallback callback, Bundle extras) {
            callback.onLayoutFinished(new PrintDocumentInfo.Builder("Document").setPageCount(1).build(), true);
        }

        @Override
        public void onWrite(PageRange[] pages, ParcelFileDescriptor destination, CancellationSignal cancellationSignal,
                            WriteResultCallback callback) {
            try {
                Document document = new Document(PageSize.A4);
                PdfWriter writer = PdfWriter.getInstance(document, new FileOutputStream(destination.getFileDescriptor()));
                writer.setCloseStream(false);
                document.open();
                document.add(new Paragraph(Html.fromHtml(shadowOf(view).getLastLoadDataWithBaseURL().data, 0).toString().trim()));
                document.close();
                callback.onWriteFinished(pages);
            } catch (Exception e) {
                callback.onWriteFailed(e.getMessage());
            }
        }
    }

    @Test
    public void convertHtmlToPdfWritesThePageToAPdf() throws Exception {
        AmplusActivity activity = PluginTestSupport.startApp();
        CordovaPlugin plugin = PluginTestSupport.plugin(activity, "PGUtilPlugin");
        WebView page = activity.findViewById(R.id.webview);
        Object engine = ReflectionHelpers.getField(page, "mProvider");
        PrintDocumentAdapter adapter = new TextPrintAdapter(page);
        ReflectionHelpers.setField(page, "mProvider", Proxy.newProxyInstance(WebViewProvider.class.getClassLoader(),
                new Class<?>[]{WebViewProvider.class}, (proxy, method, args) ->
                        method.getName().equals("createPrintDocumentAdapter") ? adapter : method.invoke(engine, args)));

        PluginTestSupport.Reply reply = PluginTestSupport.execute(activity, plugin, "ConvertHtmlToPdf",
                "{\"html\":\"<html><body><p>Delivery note 42</p></body></html>\"}");
        // the engine finishes loading the page into the client the plugin set
        PluginTestSupport.runUntil(() -> shadowOf(page).getLastLoadDataWithBaseURL() != null);
        shadowOf(page).getWebViewClient().onPageFinished(page, null);

        String path = new JSONObject(reply.await(PluginResult.Status.OK)).getString("path");
        PdfReader pdf = new PdfReader(path);
        assertEquals("Delivery note 42", PdfTextExtractor.getTextFromPage(pdf, 1));
    }
}
