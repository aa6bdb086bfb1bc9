/*
 * Stand-in for honeywell.printer.MuPDFCore of the printer maker's SDK (a MuPDF binding, not
 * served by any public repository). It opens the PDF and renders its pages with pdfbox-android,
 * which must have been set up once with PDFBoxResourceLoader.init(context).
 */
package honeywell.printer;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PointF;
import android.graphics.Rect;

import com.tom_roush.pdfbox.pdmodel.PDDocument;
import com.tom_roush.pdfbox.pdmodel.common.PDRectangle;
import com.tom_roush.pdfbox.rendering.ImageType;
import com.tom_roush.pdfbox.rendering.PDFRenderer;

import java.io.File;

public class MuPDFCore {

    private final PDDocument m_Document;
    private final PDFRenderer m_Renderer;

    /** Handle of one rendering; a rendering here runs to its end, so it holds nothing. */
    public class Cookie {
    }

    public MuPDFCore(String path) throws Exception {
        m_Document = PDDocument.load(new File(path));
        m_Renderer = new PDFRenderer(m_Document);
    }

    public int countPages() {
        return m_Document.getNumberOfPages();
    }

    /** Page size in points. */
    public PointF getPageSize(int page) {
        PDRectangle box = m_Document.getPage(page).getMediaBox();
        return new PointF(box.getWidth(), box.getHeight());
    }

    /**
     * Renders the page at pageW x pageH pixels (opaque, white background) and draws the patch
     * starting at (patchX, patchY) into bm.
     */
    public boolean drawPage(Bitmap bm, int page, int pageW, int pageH, int patchX, int patchY, int patchW, int patchH, Cookie cookie) throws Exception {
        Bitmap rendered = m_Renderer.renderImage(page, pageW / getPageSize(page).x, ImageType.RGB);
        new Canvas(bm).drawBitmap(rendered, null, new Rect(-patchX, -patchY, pageW - patchX, pageH - patchY), null);
        return true;
    }
}
