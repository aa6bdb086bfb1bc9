package honeywell.printer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.tom_roush.pdfbox.android.PDFBoxResourceLoader;
import com.tom_roush.pdfbox.pdmodel.PDDocument;
import com.tom_roush.pdfbox.pdmodel.PDPage;
import com.tom_roush.pdfbox.pdmodel.PDPageContentStream;
import com.tom_roush.pdfbox.pdmodel.common.PDRectangle;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.nio.charset.StandardCharsets;

@RunWith(RobolectricTestRunner.class)
// Rendering needs native graphics; that sandbox runs a plain Application, so the app's
// start (and its native SQLite library) stays in the default sandbox of the app tests.
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(application = android.app.Application.class)
public class DocumentTest {

    private static String text(byte[] data) {
        return new String(data, StandardCharsets.ISO_8859_1);
    }

    /** A bitmap whose top `dark` rows have their first 8 pixels black, the rest white. */
    private static Bitmap image(int width, int height, int dark) {
        Bitmap bm = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bm.eraseColor(Color.WHITE);
        for (int y = 0; y < dark; y++) {
            for (int x = 0; x < Math.min(8, width); x++) {
                bm.setPixel(x, y, Color.BLACK);
            }
        }
        return bm;
    }

    /** A 16 x 4 pt PDF page whose top-left 8 x 2 pt are black. */
    private static String pdf() throws Exception {
        PDFBoxResourceLoader.init(RuntimeEnvironment.getApplication());
        File file = File.createTempFile("page", ".pdf");
        try (PDDocument doc = new PDDocument()) {
            PDPage page = new PDPage(new PDRectangle(16, 4));
            doc.addPage(page);
            try (PDPageContentStream content = new PDPageContentStream(doc, page)) {
                content.addRect(0, 2, 8, 2);
                content.fill();
            }
            doc.save(file);
        }
        return file.getPath();
    }

    @Test
    public void documentLP_textImageAndPdfPage() throws Exception {
        DocumentLP doc = new DocumentLP("!");
        doc.writeText("Hi");
        doc.writeImage(image(16, 2, 1), 16);
        doc.writePDF(pdf(), 16);

        assertEquals("\u001bEZ{}{LP}" + "\u001bw!Hi\r\n"
                        + "\u001bBU\u00ff\u0000A\u0001\u001bE"
                        + "\u001bBU\u00ff\u0000U\u00ff\u0000A\u0002\u001bE"
                        + "\u001b@",
                text(doc.getDocumentData()));
    }

    @Test
    public void documentEZ_textBarcodeAndImage() throws Exception {
        DocumentEZ doc = new DocumentEZ("MF204");
        doc.writeText("Hi", 10, 20);
        doc.writeBarCode("BC128", "12345", 30, 40);
        doc.writeImage("LOGO", 50, 60);

        assertEquals("\u001bEZ{PRINT:\r\n"
                        + "@10,20:MF204|Hi|\r\n"
                        + "@30,40:BC128,W2,H10|12345|\r\n"
                        + "@50,60:LOGO|\r\n"
                        + "}\r\n",
                text(doc.getDocumentData()));
    }

    @Test
    public void ezQMarkStopFrontSendsF() {
        // The stop-mode letter is the mode's initial: B for Back, G for Gap, N for None.
        DocumentEZ doc = new DocumentEZ("MF204");
        doc.setQMarkStop(DocumentEZ.QStop.Front);
        doc.setQMarkDotLines(50);
        assertEquals("\u001bEZ{PRINT,QSTOPF50:\r\n}\r\n", text(doc.getDocumentData()));
    }

    @Test
    public void documentExPCL_textBarcodeAndPdfPage() throws Exception {
        DocumentExPCL_LP doc = new DocumentExPCL_LP(3);
        doc.writeText("Hi");
        doc.writeBarCodeQRCode("AB", true, 2, (byte) 'M', 3);
        doc.writePDF(pdf(), 16);

        assertEquals("\u001bEN\u001bK3\r\u001bTF\u00ee\u0007\u001ba\u0003\u001bQD+\u00be\u001bM000\r"
                        + "\u001bK3\r\u001bM000\rHi\r\n"
                        + "\u001bK3\r\u001bM000\r\u001bZ72MA\u0000\u00023AB\r\n"
                        + "\u001bV\u0001\u0000\u00ff\u0000\u001bV\u0001\u0000\u00ff\u0000\u001bJ\u0002",
                text(doc.getDocumentData()));
    }

    @Test
    public void longRunsOfEqualImageBytesKeepTheirCount() {
        // 1040 black dots give a row of 130 bytes 0xFF.
        Bitmap black = Bitmap.createBitmap(1040, 1, Bitmap.Config.ARGB_8888);
        black.eraseColor(Color.BLACK);
        DocumentLP lp = new DocumentLP("!");
        lp.writeImage(black, 1040);
        assertEquals("\u001bBG\u00ff\u0082\u001bE", text(lp.m_Document.toByteArray()));

        // ExPCL: a run header codes 257 - n copies, runs are at most 128 long.
        DocumentExPCL_LP expcl = new DocumentExPCL_LP(3);
        expcl.writeImage(black, 1040);
        assertEquals("\u001bv\u0001\u0082\u0081\u00ff\u00ff\u00ff", text(expcl.m_Document.toByteArray()));
    }

    @Test
    public void expclSendsDoubleSizeAndBytesAbove0x7F() {
        DocumentExPCL_LP doc = new DocumentExPCL_LP(3);
        doc.writeText("A", new ParametersExPCL_LP() {
            @Override
            public int getHorizontalMultiplier() {
                return 2;
            }
        });
        doc.setVerticalTabHeight((byte) 0xCB);

        assertEquals("\u001bK3\r\u000e\u001d\u001bM000\rA\u000f\u001d\r\n" + "\u001bTV\u00cb",
                text(doc.m_Document.toByteArray()));
    }

    @Test
    public void ezAztecRejectsErrorCorrectionLevel0() {
        DocumentEZ doc = new DocumentEZ("MF204");
        assertThrows(IllegalArgumentException.class, () -> doc.writeBarCodeAztec("x", 0, 0, 0));
    }
}
