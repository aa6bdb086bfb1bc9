package honeywell.printer;

/**
 * Parameters of a DocumentExPCL_LP text or bar code item. The defaults print plain text in the
 * document's default font.
 */
public class ParametersExPCL_LP {

    /**
     * Bar code types of writeBarCode; getValue is the type number sent after ESC 'Z'/'z'. The
     * printer's type numbers are not part of this code base, so no type is listed.
     */
    public enum BarcodeExPCL_LP {
        ;

        private final int m_Value;

        /**
         * Each constant carries the number writeBarCode sends; it is fixed when the constant is
         * created.
         */
        BarcodeExPCL_LP(int value) {
            m_Value = value;
        }

        public int getValue() {
            return m_Value;
        }
    }

    /**
     * GS1 DataBar types of writeBarCodeGS1DataBar; getValue is the type character sent after
     * ESC 'Z'/'z' '6'. The printer's type characters are not part of this code base, so no type
     * is listed.
     */
    public enum GS1DataBar {
        ;

        private final char m_Value;

        /**
         * Each constant carries the character writeBarCodeGS1DataBar sends; it is fixed when the
         * constant is created.
         */
        GS1DataBar(char value) {
            m_Value = value;
        }

        public char getValue() {
            return m_Value;
        }
    }

    /**
     * 0 selects the document's default font rather than a font numbered 0.
     */
    private int m_FontIndex = 0;
    /**
     * All style flags default to false, so a fresh object prints plain left-to-right text.
     */
    private boolean m_IsInverse = false;
    private boolean m_IsUnderline = false;
    private boolean m_IsBold = false;
    private boolean m_IsRightToLeftTextDirection = false;
    private boolean m_IsPCLineDrawCharSet = false;
    /**
     * Both multipliers default to 1, normal size; nothing here rejects a value other than 1 or 2.
     */
    private int m_HorizontalMultiplier = 1;
    private int m_VerticalMultiplier = 1;
    private int m_AutoPowerDownTimer = 0;

    public ParametersExPCL_LP() {
    }

    /** Font number; 0 means the document's default font. */
    public int getFontIndex() {
        return m_FontIndex;
    }

    public boolean getIsInverse() {
        return m_IsInverse;
    }

    public boolean getIsUnderline() {
        return m_IsUnderline;
    }

    public boolean getIsBold() {
        return m_IsBold;
    }

    public boolean getIsRightToLeftTextDirection() {
        return m_IsRightToLeftTextDirection;
    }

    public boolean getIsPCLineDrawCharSet() {
        return m_IsPCLineDrawCharSet;
    }

    /** 1 or 2 (double width). */
    public int getHorizontalMultiplier() {
        return m_HorizontalMultiplier;
    }

    /** 1 or 2 (double height). */
    public int getVerticalMultiplier() {
        return m_VerticalMultiplier;
    }

    /** Auto power-down timer sent with each item when below 100, as the document's default 0. */
    public int getAutoPowerDownTimer() {
        return m_AutoPowerDownTimer;
    }
}
