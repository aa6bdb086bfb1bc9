package honeywell.printer;

/**
 * Parameters of a DocumentEZ item. The defaults add nothing to the command: document font,
 * multipliers of 1, no rotation, left aligned.
 */
public class ParametersEZ {

    /** Rotation of the item; None sends nothing. */
    public enum Rotation {
        None,
        Rotate_90,
        Rotate_180,
        Rotate_270
    }

    /** Alignment of the item; Left sends nothing. */
    public enum Alignment {
        Left,
        Center,
        Right
    }

    private String m_TextEncoding = "";
    private String m_Font = "";
    private boolean m_IsBold = false;
    private boolean m_IsInverse = false;
    /**
     * None and Left are the values that send nothing, so the defaults leave the command unchanged.
     */
    private Rotation m_Rotate = Rotation.None;
    private Alignment m_Alignment = Alignment.Left;
    /**
     * A multiplier of 1 adds nothing to the command.
     */
    private int m_HorizontalMultiplier = 1;
    private int m_VerticalMultiplier = 1;

    public ParametersEZ() {
    }

    /** Charset name for the text; "" converts it as extended ASCII. */
    public String getTextEncoding() {
        return m_TextEncoding;
    }

    /** Font name; "" means the document's default font. */
    public String getFont() {
        return m_Font;
    }

    public boolean getIsBold() {
        return m_IsBold;
    }

    public boolean getIsInverse() {
        return m_IsInverse;
    }

    public Rotation getRotate() {
        return m_Rotate;
    }

    public Alignment getAlignment() {
        return m_Alignment;
    }

    public int getHorizontalMultiplier() {
        return m_HorizontalMultiplier;
    }

    /**
     * Any int is stored; nothing here checks it against what the printer accepts.
     */
    public void setHorizontalMultiplier(int value) {
        m_HorizontalMultiplier = value;
    }

    public int getVerticalMultiplier() {
        return m_VerticalMultiplier;
    }

    /**
     * Any int is stored; nothing here checks it against what the printer accepts.
     */
    public void setVerticalMultiplier(int value) {
        m_VerticalMultiplier = value;
    }
}
