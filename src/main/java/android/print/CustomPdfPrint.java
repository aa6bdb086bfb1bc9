package android.print;

import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.util.Log;

import java.io.File;
import java.io.IOException;

/**
 * Writes the document of a PrintDocumentAdapter (e.g. a WebView's) to a PDF file without the
 * system print dialog. It lives in android.print because the result callbacks are constructed
 * here. Asynchronous: the callback hears when the file is complete, or that the layout or the write
 * failed.
 */
public class CustomPdfPrint {

    /** The end of a print: the file is complete, or it failed or was cancelled. */
    public interface Callback {
        void onFinished();

        void onFailed(String error);
    }

    private static final String TAG = "CustomPdfPrint";

    private final PrintAttributes attributes;

    public CustomPdfPrint(PrintAttributes attributes) {
        this.attributes = attributes;
    }

    /**
     * Lays out with the stored attributes, then writes all pages to dir/fileName, replacing any
     * existing file. Every path below ends in exactly one call on callback, on whatever thread the
     * adapter answers on.
     */
    public void print(final PrintDocumentAdapter adapter, final File dir, final String fileName, final Callback callback) {
        adapter.onLayout(null, attributes, null, new PrintDocumentAdapter.LayoutResultCallback() {
            @Override
            public void onLayoutFinished(PrintDocumentInfo info, boolean changed) {
                final ParcelFileDescriptor output;
                // The mkdirs result is ignored. If the directory still does not exist, the open
                // below throws and the failure reaches the callback.
                dir.mkdirs();
                try {
                    // Truncate so that a shorter document does not leave the tail of an older file
                    // behind it.
                    output = ParcelFileDescriptor.open(new File(dir, fileName), ParcelFileDescriptor.MODE_CREATE
                            | ParcelFileDescriptor.MODE_TRUNCATE | ParcelFileDescriptor.MODE_READ_WRITE);
                } catch (IOException e) {
                    // Nothing was opened, so there is nothing to close.
                    Log.e(TAG, "Cannot open " + fileName, e);
                    callback.onFailed(e.getMessage());
                    return;
                }
                // This method owns the descriptor. Each write outcome closes it before telling the
                // callback, so the file is complete when onFinished runs. Cancellation is reported
                // as a failure.
                adapter.onWrite(new PageRange[]{PageRange.ALL_PAGES}, output, new CancellationSignal(),
                        new PrintDocumentAdapter.WriteResultCallback() {
                            @Override
                            public void onWriteFinished(PageRange[] pages) {
                                close(output);
                                callback.onFinished();
                            }

                            @Override
                            public void onWriteFailed(CharSequence error) {
                                Log.e(TAG, "Write failed: " + error);
                                close(output);
                                callback.onFailed(String.valueOf(error));
                            }

                            @Override
                            public void onWriteCancelled() {
                                close(output);
                                callback.onFailed("Write cancelled");
                            }
                        });
            }

            @Override
            public void onLayoutFailed(CharSequence error) {
                // Layout failed before the file was opened, so there is no descriptor to close.
                Log.e(TAG, "Layout failed: " + error);
                callback.onFailed(String.valueOf(error));
            }
        }, null);
    }

    /**
     * A close error is only logged and does not change the outcome that is reported.
     */
    private static void close(ParcelFileDescriptor descriptor) {
        try {
            descriptor.close();
        } catch (IOException e) {
            Log.e(TAG, "Cannot close the output", e);
        }
    }
}
