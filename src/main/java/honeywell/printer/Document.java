package honeywell.printer;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.regex.Pattern;

/**
 * Base of the printer documents: holds the body that the write methods append to and the helpers
 * they share. getDocumentData wraps the body in the printer language's header.
 */
public abstract class Document {

    /** Printer escape character. */
    protected static final char ESC = 0x1B;

    /** Line end written after each line of the body. */
    protected String EOL = "\r\n";

    /** Body of the document. */
    protected ByteArrayOutputStream m_Document;

    /** Length a font name must have in this printer language. */
    protected int m_FontNameLength;

    private String m_DefaultFont;
    private boolean m_IsLandscapeMode = false;

    /** Kind of item being written, selects the parameters that apply. */
    public enum PrintingType {
        General,
        Line,
        Image,
        Barcode,
        BarcodeQR,
        BarcodeAztec,
        Barcode417
    }

    /**
     * Every document starts with an empty body that the write methods append to.
     */
    protected Document() {
        m_Document = new ByteArrayOutputStream();
    }

    public String getDefaultFont() {
        return m_DefaultFont;
    }

    /**
     * Sets the font used when the parameters name none.
     *
     * @throws IllegalArgumentException if 'font' is null or not m_FontNameLength characters long
     */
    public void setDefaultFont(String font) throws IllegalArgumentException {
        // The length must match exactly, e.g. with a length of 3 "ABC" passes while "AB" and
        // "ABCD" throw.
        if (font == null || font.length() != m_FontNameLength) {
            throw new IllegalArgumentException("Parameter 'defaultFont' must be " + m_FontNameLength + " characters in length.");
        }
        m_DefaultFont = font;
    }

    public boolean getIsLandscapeMode() {
        return m_IsLandscapeMode;
    }

    /**
     * Returns the complete data stream for the document.
     */
    public abstract byte[] getDocumentData();

    /** Appends a string, one byte per character (characters 0-255 unchanged). */
    protected void addToDoc(ByteArrayOutputStream out, String s) {
        // ISO-8859-1 keeps characters 0-255 as the same byte value; any higher character becomes
        // '?'.
        byte[] bytes = s.getBytes(StandardCharsets.ISO_8859_1);
        out.write(bytes, 0, bytes.length);
    }

    protected void addToDoc(ByteArrayOutputStream out, byte b) {
        // Only the low 8 bits of b are written.
        out.write(b);
    }

    protected void addToDoc(ByteArrayOutputStream out, byte[] b) {
        out.write(b, 0, b.length);
    }

    /** Converts text to one byte per character (extended ASCII). */
    protected byte[] decodeAsExtendedASCII(String s) throws Exception {
        // E.g. "é" (U+00E9) gives the single byte 0xE9; characters above 255 become '?'.
        return s.getBytes(StandardCharsets.ISO_8859_1);
    }

    /** True when the whole input matches the pattern. */
    protected boolean matches(String input, String regex) {
        // The regex must cover the whole input, e.g. "[0-9]+" matches "12" but not "12a"; it is
        // compiled on every call.
        return Pattern.matches(regex, input);
    }
}
