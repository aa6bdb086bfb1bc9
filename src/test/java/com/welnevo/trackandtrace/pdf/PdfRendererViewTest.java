package com.welnevo.trackandtrace.pdf;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.itextpdf.text.BaseColor;
import com.itextpdf.text.Document;
import com.itextpdf.text.PageSize;
import com.itextpdf.text.pdf.PdfArray;
import com.itextpdf.text.pdf.PdfContentByte;
import com.itextpdf.text.pdf.PdfName;
import com.itextpdf.text.pdf.PdfReader;
import com.itextpdf.text.pdf.PdfWriter;
import com.tom_roush.pdfbox.android.PDFBoxResourceLoader;
import com.welnevo.trackandtrace.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/** The welnevo PdfRendererView shows the pages of a PDF and stamps a signature into it. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PdfRendererViewTest {

    @Test
    public void showsThePagesAndSignsTheFirstOne() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // pdfbox-android needs its resource loader set up before any document is loaded.
        PDFBoxResourceLoader.init(activity);
        // two A4 pages, the first one black
        File input = new File(activity.getCacheDir(), "two-pages.pdf");
        Document document = new Document(PageSize.A4);
        PdfWriter writer = PdfWriter.getInstance(document, new FileOutputStream(input));
        document.open();
        PdfContentByte canvas = writer.getDirectContent();
        canvas.setColorFill(BaseColor.BLACK);
        canvas.rectangle(0, 0, PageSize.A4.getWidth(), PageSize.A4.getHeight());
        canvas.fill();
        document.newPage();
        // The second page has no content; without this, iText drops the empty page and the file
        // would have one page.
        writer.setPageEmpty(false);
        document.close();

        // inflated as from a layout: the view adds its own pdf_rendererview children at the end
        PdfRendererView view = new PdfRendererView(activity, Robolectric.buildAttributeSet().build());
        view.onFinishInflate();
        activity.setContentView(view);
        view.initWithFile(input);
        // Runs the work posted to the main looper, such as page rendering, before the adapter and
        // views are read.
        shadowOf(Looper.getMainLooper()).idle();

        RecyclerView pages = view.findViewById(R.id.recyclerView);
        assertEquals(2, pages.getAdapter().getItemCount());
        ImageView first = (ImageView) pages.getLayoutManager().findViewByPosition(0);
        Bitmap rendered = ((BitmapDrawable) first.getDrawable()).getBitmap();
        // A black centre pixel shows page one was really rendered and is not a blank placeholder.
        assertEquals(Color.BLACK, rendered.getPixel(rendered.getWidth() / 2, rendered.getHeight() / 2));
        // The page image is expected to span the full width of the list.
        assertEquals(pages.getWidth(), first.getWidth());

        Bitmap signature = Bitmap.createBitmap(60, 20, Bitmap.Config.ARGB_8888);
        signature.eraseColor(Color.BLUE);
        view.setSignatureImage(signature);
        shadowOf(Looper.getMainLooper()).idle();
        File output = new File(activity.getCacheDir(), "signed.pdf");
        view.sign(output.getPath(), false);

        PdfReader signed = new PdfReader(output.getPath());
        assertEquals(2, signed.getNumberOfPages());
        // iText numbers pages from 1.
        PdfArray annots = signed.getPageN(1).getAsArray(PdfName.ANNOTS);
        assertEquals(PdfName.STAMP, annots.getAsDict(0).getAsName(PdfName.SUBTYPE));
        // top left corner, a third of the page wide
        PdfArray rect = annots.getAsDict(0).getAsArray(PdfName.RECT);
        // RECT is [llx, lly, urx, ury] in points, and A4 is about 595 x 842. The stamp is expected
        // at x 0, with its top at 842 and its right edge near 198. The tolerances of 1 and 2
        // points allow for rounding.
        assertEquals(0, rect.getAsNumber(0).floatValue(), 1);
        assertEquals(PageSize.A4.getHeight(), rect.getAsNumber(3).floatValue(), 2);
        assertEquals(PageSize.A4.getWidth() / 3, rect.getAsNumber(2).floatValue(), 2);

        // the view goes on with the signed file: its pages render again and it can be signed again
        pages.getAdapter().notifyDataSetChanged();
        shadowOf(Looper.getMainLooper()).idle();
        first = (ImageView) pages.getLayoutManager().findViewByPosition(0);
        rendered = ((BitmapDrawable) first.getDrawable()).getBitmap();
        assertEquals(Color.BLACK, rendered.getPixel(rendered.getWidth() / 2, rendered.getHeight() / 2));
        view.setSignatureImage(signature);
        shadowOf(Looper.getMainLooper()).idle();
        File again = new File(activity.getCacheDir(), "signed-again.pdf");
        view.sign(again.getPath(), false);
        // Two annotations means the first stamp was kept and a second added, so the second signing
        // worked on the signed file.
        assertEquals(2, new PdfReader(again.getPath()).getPageN(1).getAsArray(PdfName.ANNOTS).size());
    }
}
