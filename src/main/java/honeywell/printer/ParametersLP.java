package honeywell.printer;

/**
 * Text parameters of a DocumentLP line. The defaults print plain text in the document's font.
 */
public class ParametersLP {

    private String m_TextEncoding = "";
    private String m_Font = "";
    /**
     * Inverse is off by default, so a fresh object prints plain text.
     */
    private boolean m_IsInverse = false;
    /**
     * Both multipliers default to 1, normal size; nothing here rejects other values.
     */
    private int m_HorizontalMultiplier = 1;
    private int m_VerticalMultiplier = 1;

    public ParametersLP() {
    }

    /** Charset name for the text; "" converts it as extended ASCII. */
    public String getTextEncoding() {
        return m_TextEncoding;
    }

    /** Font name; "" means the document's default font. */
    public String getFont() {
        return m_Font;
    }

    public boolean getIsInverse() {
        return m_IsInverse;
    }

    /** 1 or 2 (double width). */
    public int getHorizontalMultiplier() {
        return m_HorizontalMultiplier;
    }

    /** 1 or 2 (double height). */
    public int getVerticalMultiplier() {
        return m_VerticalMultiplier;
    }
}
