/*
 * Turns an HTML string sent from JavaScript into an A4 PDF in the app's temporary directory and
 * returns the file's path. The ConvertHtmlToPdf action is parsed on Cordova's thread pool, and the
 * HTML is then loaded into the activity's web view on the UI thread. When the page finishes
 * loading, that view is printed through CustomPdfPrint, whose callback sends back either a JSON
 * object with the path or an error.
 */
package com.obrovio.core.plugins;

import android.os.Build;
import android.print.CustomPdfPrint;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.util.Log;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.obrovio.core.R;
import com.obrovio.core.globals.Path;
import com.obrovio.utils.serializer.JsonHelper;

import java.io.File;

import org.apache.cordova.CallbackContext;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PGUtilPlugin extends BasePlugin {

    /**
     * Only ConvertHtmlToPdf is handled; any other name returns false, so Cordova reports it as
     * unrecognised.
     */
    @Override
    public boolean execute(String action, JSONArray data, final CallbackContext callbackContext) throws JSONException {
        this.callbackContext = callbackContext;
        Log.d("Plugin", action);
        try {
            if (action.equals("ConvertHtmlToPdf")) {
                convertHtmlToPdf(action, data, callbackContext);
                return true;
            }
        } catch (Exception e) {
            error(callbackContext, action, e);
        }
        return false;
    }

    private void convertHtmlToPdf(final String action, final JSONArray args, final CallbackContext callbackContext) {
        cordova.getThreadPool().execute(new Runnable() {
            @Override
            public void run() {
                try {
                    if (args.length() > 0) {
                        String requestStr = args.getString(0);
                        // The first argument is a JSON object whose html field holds the markup.
                        ConvertHtmlToPdfRequest request = JsonHelper.fromJson(requestStr, ConvertHtmlToPdfRequest.class);
                        convertHtmlToPdf(callbackContext, request);
                    } else {
                        sendInsuficientParams(callbackContext);
                    }
                } catch (Exception ex) {
                    error(callbackContext, action, ex);
                }
            }
        });
    }


    private void convertHtmlToPdf(final CallbackContext callbackContext, final ConvertHtmlToPdfRequest data) {
        if (data != null) {
            final File tempDir = new File(Path.getTemporaryDir());
            // Named from System.currentTimeMillis, so separate calls get different names unless
            // they fall in the same millisecond.
            final File file = new File(tempDir, System.currentTimeMillis() + ".pdf");
            // This is the activity's own web view, found by R.id.webview, so this call replaces
            // both its content and its WebViewClient.
            final WebView webView = getActivity().findViewById(R.id.webview);

            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The base and history URLs are null, so relative links in the HTML resolve
                    // against about:blank.
                    webView.loadDataWithBaseURL(null, data.getHtml(), "text/HTML", "UTF-8", null);

                    // The PDF is produced only from onPageFinished, after the HTML has been laid
                    // out. Any later page finish on this view also runs it for as long as this
                    // client stays installed.
                    webView.setWebViewClient(new WebViewClient() {
                        @Override
                        public void onPageFinished(WebView view, String url) {
                            // Below Lollipop the page cannot be printed to PDF, so an error is sent.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                                createWebPrintPdf(view, file, new CustomPdfPrint.Callback() {
                                    @Override
                                    public void onFinished() {
                                        // The reply is built from ConvertHtmlToPdfResponse and
                                        // holds the absolute path of the written file.
                                        ConvertHtmlToPdfResponse response = new ConvertHtmlToPdfResponse(file.getAbsolutePath());
                                        try {
                                            JSONObject jsonObject = getJsonObject(response);
                                            callbackContext.success(jsonObject);
                                        } catch (JSONException e) {
                                            sendErrorResponse(callbackContext, CommonError.GenericError.value, e.getMessage());
                                        }
                                    }

                                    @Override
                                    public void onFailed(String error) {
                                        sendErrorResponse(callbackContext, CommonError.GenericError.value, error);
                                    }
                                });
                            } else {
                                sendErrorResponse(callbackContext, CommonError.GenericError.value, "Not supported");
                            }
                        }
                    });
                }
            });
        } else {
            sendInsuficientParams(callbackContext);
        }
    }

    /**
     * Prints at ISO A4 with a 600 by 600 dpi resolution and no minimum margins, using "Document"
     * as the print job name. The file's parent directory and name are passed separately to
     * CustomPdfPrint, which reports through the given callback.
     */
    private void createWebPrintPdf(WebView webView, File file, CustomPdfPrint.Callback callback) {
        PrintAttributes attributes = new PrintAttributes.Builder().
                setMediaSize(PrintAttributes.MediaSize.ISO_A4).
                setResolution(new PrintAttributes.Resolution("pdf", "pdf", 600, 600)).
                setMinMargins(PrintAttributes.Margins.NO_MARGINS).
                build();

        CustomPdfPrint print = new CustomPdfPrint(attributes);

        PrintDocumentAdapter printAdapter = webView.createPrintDocumentAdapter("Document");
        print.print(printAdapter, file.getParentFile(), file.getName(), callback);
    }

    /**
     * Request shape parsed from the first argument of ConvertHtmlToPdf.
     */
    private class ConvertHtmlToPdfRequest {
        String html;

        public ConvertHtmlToPdfRequest(String html) {
            this.html = html;
        }

        public String getHtml() {
            return html;
        }

        public void setHtml(String html) {
            this.html = html;
        }
    }

    /**
     * Reply shape; path is the absolute location of the generated PDF.
     */
    private class ConvertHtmlToPdfResponse {
        String path;

        public ConvertHtmlToPdfResponse(String path) {
            this.path = path;
        }

        public String getPath() {
            return path;
        }

        public void setPath(String path) {
            this.path = path;
        }
    }
}
