package honeywell.printer;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.ByteArrayOutputStream;
import java.util.Locale;

public class DocumentExPCL_LP extends Document
{
    private int m_DefaultFont = 3;
    private byte m_LineSpacing = 0x03;
    private int m_PageLength = 2030;
    private CharacterSetExPCL m_CharacterRemap = CharacterSetExPCL.International;
    private int m_PrintContrastLevel = 2;
    /**
     * These byte fields are signed: 0xCB is stored as -53 and 0xFF (below) as -1. getDocumentData
     * compares against those signed values, and the getters return them as negative numbers.
     */
    private byte m_VerticalTabHeight = (byte) 0xCB;
    private byte m_HorizontalTabWidth = 0x64; //value is 100
    private byte m_SensorSensitivity = (byte) 0xFF;
    private byte m_PaperPresenter = (byte) 0xBE;
    private int m_AutoPowerDownTimer = 0;

    //region Constructors

    /**
     * Initializes a new instance of the <see cref="DocumentExPCL_LP"/> class.
     */
    public DocumentExPCL_LP(int defaultFontFontNumber) throws IllegalArgumentException
    {
        super();
        // Only the font comes from the caller. Every other setting repeats the field defaults that
        // getDocumentData compares against.
        m_DefaultFont = defaultFontFontNumber;
        m_LineSpacing = 0x03;
        m_PageLength = 2030;
        m_CharacterRemap = CharacterSetExPCL.International;
        m_PrintContrastLevel = 2;
        m_VerticalTabHeight = (byte) 0xCB;
        m_HorizontalTabWidth = 0x64;
        m_SensorSensitivity = (byte) 0xFF;
        m_PaperPresenter = (byte) 0xBE;
        m_AutoPowerDownTimer = 0;
    }

    //endregion

    //region Properties


    /**
     * Gets the default font for the document.
     * <br/>
     * <b>Description:</b><br/>
     *     In the printer's initial state the "Default Font" is the font associated with font number 0 (zero); the default
     *     font for your KeyTop printer is 3 (three).<br/>
     *     <br/>
     *     The text written in the <b>writeText()</b> method assumes this property's value unless otherwise specified
     *     in the ParametersExPCL_LP object parameters parameter of writeText().  This property value CAN be
     *     changed without first starting a new Document object.  In other words, if this property value is changed midway
     *     through a document, the text written with the new value will be printed in the new font.<br/>
     */
    public int getDefaultFontIndex()
    {
        return m_DefaultFont;
    }

    public void setDefaultFontIndex (int value)
    {
        // Only stores the value. It is used by the header and by later writes whose parameters
        // have font index 0.
        m_DefaultFont = value;
    }

    /**
     * For non-continuous-form print media (ex: flag labels die-cut to length), allows the programmer to advance
     * to specific places, called "queue marks", on the media.
     * <br/></br/>
     * <b>Description:</b><br/>
     *     Gets or sets the maximum number of lines per a page to be printed
     *     values can be from 1 to 2030 which defaults to 2030.<br />
     *                  <br/>
     *     Notice:<br/>
     *     1.	Reduce the PageLength value, in order to reduce the gap between two queue marks<br/>
     *     2.	Too low value of PageLength would cause wrong location of the Queue Mark<br/>
     *
     * @return number of lines representing the page length of the document.
     */
    public int getPageLength()
    {
        return m_PageLength;
    }

    public void setPageLength(int pageLength)
    {
        // Only stores the value; it reaches the printer through the header's TF command. A value
        // of 0 leaves out both the page length and the default font from the header.
        m_PageLength = pageLength;
    }

    /**
     * Gets the percentage of the print contrast (density) level for the document
     * <br/><br/>
     * <b>Description:</b><br/>
     *     Density level values range is from 1 (light print) to 9 (dark print).
     *     The print density levels valid range is 1-9 with the default value 2.<br/>
     *                  <br/>
     *     Caution:<br/>
     *     Increasing contrast may cause the print to smudge, while decreasing the value may reduce the
     *     print contrast.<br/>
     *
     * @return Percentage value of the print contrast of the document.
     */
    public int getPrintContrastLevel()
    {
        return m_PrintContrastLevel;
    }

    public void setPrintContrastLevel(int value)
    {
        // Values outside 1 to 9 are rejected before anything is stored or appended.
        setPrintContrastLevel(value, 1, 9);
    }

    /**
     * Gets the line spacing for the document.
     * <br/><br/>
     * <b>Description:</b><br/>
     *     The "Line Spacing" setting affects how the end of block and new line positions are
     *     measured.<br/>
     *     <br/>
     *     This value is different than what may be thought as a value in points or pixels for
     *     some other documents.  Dot rows skipped per advancing by line spacing is determined by
     *     the Thermal Unit's firmware.<br/>
     *     <br/>
     *     The lowest number of dot rows to skip per new line on the ZQ500 series printer is 25.
     *     With this known, the user may calculate the number of dot rows to advance to the next
     *     block or new line based on the value of this property:
     *     <br/>
     *     <i>[25 dot rows] * [LineSpacing] = [blank line distance between lines of data]</i><br/>
     *     <br/>
     *     Therefore if your line spacing is 4 then that would advance the page 100 dot rows (i.e.
     *     4 rows * 25 rows = 100 dot rows).<br/>
     *     <br/>
     *     Value defaults to 3.<br/>
     *
     * @return Line Spacing for the document.
     */
    public byte getLineSpacing() { return m_LineSpacing; }

    public void setLineSpacing(byte value)
    {
        m_LineSpacing = value;

        // Setters like this one both store the value for the header and append the command to the
        // body at the current position. The new value therefore takes effect here in the body and
        // also at the start through getDocumentData.
        addToDoc(m_Document, (byte) Document.ESC);
        addToDoc(m_Document, String.format(Locale.US, "a%c", value & 0xFF));
    }

    /**
     * Gets the vertical tab height in increments of quarter-inches (1/4").
     * <br/><br/>
     * <b>Description:</b><br/>
     *     The "Vertical tab height" value can be from 0 to 255 with the default value 203.
     *     The unit of measurement for this property value is a ¼-inch on the ¼-inch printhead.<br/>
     *                  <br/>
     *     A 1" Tab height = 32 dots height = 4 fractions = set value would be 4.<br/>
     *     A 0.5" tab height = 16 dots height = 2 fractions = set value would be 2.<br/>
     *     A 0.125" tab height = 4 dots height = ½ a fraction (can also be represented by 1 dot row) =
     *                  set value would be 1.<br/>
     *
     * @return Vertical Tab height of the document.
     */
    public byte getVerticalTabHeight(){	return m_VerticalTabHeight;}

    public void setVerticalTabHeight(byte value)
    {
        m_VerticalTabHeight = value;

        addToDoc(m_Document, (byte)Document.ESC);
        addToDoc(m_Document, String.format(Locale.US, "TV%c", value & 0xFF));
    }


    /**
     * Gets the tab width in increments of eighths-inches (1/8").
     * <br/><br/>
     * <b>Description:</b><br/>
     *     The "Horizontal Tab Width" value can be from 1 to 255 with the default value 100.  The unit of
     *     measurement for this property value is a ⅛-inch of the ZQ500 Series printhead.<br/>
     *                  <br/>
     *     A 2" Tab Width = 64 dot columns=8 eighths = set value would be 8<br/>
     *     A 1" Tab Width = 32 dot columns=4 eighths = set value would be 4<br/>
     *     A 1/8" Tab Width = 8 dot columns = 1 eighths = set value would be 1<br/>
     *
     * @return Horizontal Tab width of the document.
     */
    public byte getHorizontalTabWidth(){return m_HorizontalTabWidth;}

    public void setHorizontalTabWidth(byte value)
    {
        m_HorizontalTabWidth = value;

        addToDoc(m_Document, (byte)Document.ESC);
        addToDoc(m_Document, String.format(Locale.US, "TH%c", value & 0xFF));
    }


    /**
     * Gets the sensor sensitivity for the document.<br/>
     * <br/>
     * <b>Description:</b><br/>
     *     The "Sensor Sensitivity" setting is used to adjust the sensor to detect different types of black marks and
     *     gaps.  Higher numbers mean the sensor is less-sensitive, and vice-versa.<br/>
     *                  <br/>
     *     The Sensor Sensitivity value defaults to 0xFF.<br/>
     *
     * @return Sensor sensitivity for the document.
     */
    public byte getSensorSensitivity(){return m_SensorSensitivity;}

    public void setSensorSensitivity(byte value)
    {
        m_SensorSensitivity = value;

        addToDoc(m_Document, (byte)Document.ESC);
        addToDoc(m_Document, String.format(Locale.US, "QQ%c", value & 0xFF));
    }


    /**
     * Gets the presenter for the document.<br/>
     * <br/>
     * <b>Description:</b><br/>
     *     The presenter is an optional way to present the paper receipt outside of the printer.  The "Paper Presenter"
     *     property can be used to adjust the length of the presentation out of the printer.
     *
     *                  For Linerless Paper, a value ranging from 0x00 to 0x64 value is used to specify number of label to
     *                  present with 0x64 as default.
     *
     *                  For Linered Paper, a value ranging from 0x00 to 0x64 is used to specify presenting paper length of
     *                  100 mm to 200 mm with 0xBE as default. The step is 0.5 mm.
     *                  Using ESC QD+,n where n range from 0x00 to 0x64, the length is 100 mm + n * .5 mm. The default
     *                  value is 0xBE.
     *
     * @return Presenter length for the document.
     */
    public byte getPaperPresenter(){return m_PaperPresenter;}

    public void setPaperPresenter(byte value)
    {
        m_PaperPresenter = value;

        addToDoc(m_Document, (byte)Document.ESC);
        addToDoc(m_Document, String.format(Locale.US, "QD+%c", value & 0xFF));
    }


    /**
     * Gets the AutoPowerDown timer for the document.<br/>
     * <br/>
     * <b>Description:</b><br/>
     *     The "Auto Power Down" setting is used to set the printer to a very low power consumption mode, wherein very few of
     *     the printer's functions remain active.
     *                  Value = 0 is used to disable the function,
     *                  value ranging from 1 to 64800. Default value is set to 0 which is disable value.
     * <br/>
     * <b>Exceptions:</b>
     *     <exception cref="ArgumentOutOfRangeException">value was set below 0 or above 64800.</exception>
     * <br/>
     *
     * @return Auto PowerDown timer for the document.
     */
    public int getAutoPowerDownTimer(){return m_AutoPowerDownTimer;}

    public void setAutoPowerDownTimer(int value)
    {
        // Accepts 0 to 64800. The setter always appends the command, while the header and
        // parameterString repeat it only for values below 100.
        setAutoPowerDownTimer(value, 0, 64800);
    }

    /**
     * Remaps the document print character set to another set for the document.
     * <br/><br/>
     * <b>Description:</b><br/>
     *     The printer's firmware can utilize more than one predefined character set.
     *     After the second character set is selected, it will remain selected until
     *     replaced by another selection or the printer is power-cycled.<br/>
     *                  <br/>
     *     A value of 1 (one) sets the printer to its default character map (also
     *     known as "International" character set).  This character map includes the
     *     standard ASCII set (0 - 127) plus the visible characters from codes 128
     *     through 255.<br/>
     *                  <br/>
     *     A value of 2 (two) sets the printer to PC-Line Draw® character mode.
     *                  To set the standard ANSI character map, use the "International" mode, client shall
     *                  send the "ESC UN" string to the printer.<br/>
     *
     * @return Character Set for the document.
     */
    public CharacterSetExPCL getCharacterRemap()
    {
        return m_CharacterRemap;
    }

    public void setCharacterRemap(CharacterSetExPCL value)
    {
        // Only stores the value; no command goes into the body. The remap reaches the printer
        // through the getDocumentData header alone, so it applies to the whole document.
        m_CharacterRemap = value;
    }


    //endregion


    //region Methods



    /**
     * Writes a stream of text to the document using the default text parameters.
     * <br/><br/>
     * <b>Description:</b><br/>
     *     This KeyTop writes text to the printer in the font selected with the "select
     *     font" method.<br/>
     *                  <br/>
     *     "Select font" mode can permanently be changed for a whole document (in all objects)
     *     via the Document.setDefaultFontIndex() property.<br/>
     *                  <br/>
     *     Two methods to print text are available depending on to how the data should be formatted.
     *     Any text can be calculated and formatted before it is sent to the printer. As an alternate,
     *     the programmer may simply use automatic firmware operations for formatting - such
     *     as title segments, automatic central placement of text, automatic word-wrapping, etc.
     *     So, to format words and segments when they are printed (i.e. on the fly) use the functions
     *     in this section called writeText.<br/>
     *                  <br/>
     *     Caution: Zebra low power thermal firmware do not support 8-bit data.<br/>
     * <br/>
     * <b>Exceptions:</b>
     *     <exception cref="ArgumentNullException">Specified textString was null.</exception>
     * <br/>
     *
     * @param textString Text to be written with default properties.
     */
    public void writeText(String textString)
    {
        writeText(textString, new ParametersExPCL_LP());
    }

    /**
     * Writes a stream of text to the document.
     * <br/><br/>
     * <b>Description:</b><br/>
     *     This KeyTop writes text to the printer in the font selected with the "select
     *     font" method.<br/>
     *                  <br/>
     *     "Select font" mode can permanently be changed for a whole document (in all objects)
     *     via the Document.setDefaultFontIndex() property.<br/>
     *                  <br/>
     *     Two methods to print text are available depending on to how the data should be formatted.
     *     Any text can be calculated and formatted before it is sent to the printer. As an alternate,
     *     the programmer may simply use automatic firmware operations for formatting - such
     *     as title segments, automatic central placement of text, automatic word-wrapping, etc.
     *     So, to format words and segments when they are printed (i.e. on the fly) use the functions
     *     in this section called writeText.<br/>
     *                  <br/>
     *     Caution: Zebra low power thermal firmware do not support 8-bit data.<br/>
     * <br/>
     * <b>Exceptions:</b>
     *     <exception cref="ArgumentNullException">Specified textString or printParameters parameter was null.</exception>
     * <br/>
     *
     * @param textString Text to be written with default properties.
     * @param parameters Paramaters to adjust printed text.
     */
    public void writeText(String textString, ParametersExPCL_LP parameters)
    {
        // Null checks run before anything is appended, so a rejected call leaves the document
        // unchanged.
        if (textString == null)
        {
            throw new IllegalArgumentException("Parameter 'textString' was null.");
        }
        if (parameters == null)
        {
            throw new IllegalArgumentException("Parameter 'parameters' was null.");
        }

        // Order matters: attributes on, then the text, then attributes off, then the line end.
        // Styling such as inverse or underline therefore never reaches the line break or the next
        // write.
        byte[] paramString = parameterString(parameters, PrintingType.General);
        addToDoc(m_Document, paramString);

        // Print the text and add CR LF string to the text....
        addToDoc(m_Document, textString);

        //Now bring back the parameters back as we started originally.
        paramString = parameterEndString(parameters, PrintingType.General);
        addToDoc(m_Document, paramString);

        addToDoc(m_Document, EOL);
    }

    /**
     * Writes a stream of text to the document.
     * <br/><br/>
     * <b>Description:</b><br/>
     *     This KeyTop writes text to the printer in the font selected with the "select
     *     font" method.<br/>
     *                  <br/>
     *     "Select font" mode can permanently be changed for a whole document (in all objects)
     *     via the Document.setDefaultFontIndex() property.<br/>
     *                  <br/>
     *     Two methods to print text are available depending on to how the data should be formatted.
     *     Any text can be calculated and formatted before it is sent to the printer. As an alternate,
     *     the programmer may simply use automatic firmware operations for formatting - such
     *     as title segments, automatic central placement of text, automatic word-wrapping, etc.
     *     So, to format words and segments when they are printed (i.e. on the fly) use the functions
     *     in this section called writeText.<br/>
     *                  <br/>
     *     Caution: Zebra low power thermal firmware do not support 8-bit data.<br/>
     * <br/>
     * <b>Exceptions:</b>
     *     <exception cref="ArgumentNullException">Specified textString was null.</exception>
     * <br/>
     *
     * @param textString Text to be partially written with default properties.  Note that
     * a carriage return/line feed is not sent with this piece of text.<br/>
     */
    public void writeTextPartial(String textString)
    {
        writeTextPartial(textString, new ParametersExPCL_LP());
    }

    /**
     * Writes a stream of text to the document.
     * <br/><br/>
     * <b>Description:</b><br/>
     *     This KeyTop writes text to the printer in the font selected with the "select
     *     font" method.<br/>
     *                  <br/>
     *     "Select font" mode can permanently be changed for a whole document (in all objects)
     *     via the Document.setDefaultFontIndex() property.<br/>
     *                  <br/>
     *     Two methods to print text are available depending on to how the data should be formatted.
     *     Any text can be calculated and formatted before it is sent to the printer. As an alternate,
     *     the programmer may simply use automatic firmware operations for formatting - such
     *     as title segments, automatic central placement of text, automatic word-wrapping, etc.
     *     So, to format words and segments when they are printed (i.e. on the fly) use the functions
     *     in this section called writeText.<br/>
     *                  <br/>
     *     Caution: Zebra low power thermal firmware do not support 8-bit data.<br/>
     * <br/>
     * <b>Exceptions:</b>
     *     <exception cref="ArgumentNullException">Specified textString or printParameters parameter was null.</exception>
     * <br/>
     *
     * @param textString Text to be partially written with default properties.  Note that
     * a carriage return/line feed is not sent with this piece of text.<br/>
     * @param parameters Parameters to adjust printed text.
     */
    public void writeTextPartial(String textString, ParametersExPCL_LP parameters)
    {
        if (textString == null)
        {
            throw new IllegalArgumentException("Parameter 'textString' was null.");
        }
        if (parameters == null)
        {
            throw new IllegalArgumentException("Parameter 'parameters' was null.");
        }

        // Same sequence as writeText but without EOL. Each piece switches its attributes off
        // again, so consecutive partial pieces on one line can carry different styling.
        byte[] paramString = parameterString(parameters, PrintingType.General);
        addToDoc(m_Document, paramString);

        // Print the text without a trailing line break
        addToDoc(m_Document, textString);

        //Now bring back the parameters back as we started originally.
        paramString = parameterEndString(parameters, PrintingType.General);
        addToDoc(m_Document, paramString);
    }

    /**
     * Writes a barcode to the document using default text parameters.
     * <br/><br/>
     * <b>Description:</b><br/>
     *     <b>Mplus 2D (MaxiCode) and QR Code:</b>   If you specify the bar code type as MB or MB(m), supply any valid
     *     characters as per the MaxiCode specifications, omitting "end of message" and
     *     "line" characters; for QR Code specify QR.<br/>
     *                    <br/>
     *     AZTEC, DATAMATRIX and QR Code are controlled by the Command Printer Language. Clients shall proceed with 2D Print
     *     Command of PCL Interpreter preparing lump of print data which conforms to the selected symbol specifications in
     *     advance. Default values are used if 2D bar code parameters are not specified within the 2D print command.<br/>
     *                  <br/>
     *     Notice: The symbol list to be supported, the symbol default, available range of its magnification value, maximum data
     *     length to be encoded, and available characters for QR Code may differ depending on the product specification.<br/>
     * <br/>
     * <b>Exceptions:</b>
     *     <exception cref="ArgumentNullException">Specified textString was null.</exception>
     * <br/>
     *
     * @param barCodeType Represents the type of bar code to write to the document.
     * @param textString Text to be converted into the bar code to write to the document.
     * @param upper When true sets character reflection style to upper case; value of false sets character reflection style to lower case.
     * @param controlByte An 8-bit value that controls the barcode styling.<br/>Refer to specific barcode type sections of the Command Printer Language for more
     * information on how to use this value.
     */
    public void writeBarCode(ParametersExPCL_LP.BarcodeExPCL_LP barCodeType, String textString, boolean upper, byte controlByte)
    {
        writeBarCode(barCodeType, textString, upper, controlByte, new ParametersExPCL_LP());
    }

    /**
     * Writes a barcode to the document.
     * <br/><br/>
     * <b>Description:</b><br/>
     *     <b>Mplus 2D (MaxiCode) and QR Code:</b>   If you specify the bar code type as MB or MB(m), supply any valid
     *     characters as per the MaxiCode specifications, omitting "end of message" and
     *     "line" characters; for QR Code specify QR.<br/>
     *                    <br/>
     *     AZTEC, DATAMATRIX and QR Code are controlled by the Command Printer Language. Clients shall proceed with 2D Print
     *     Command of PCL Interpreter preparing lump of print data which conforms to the selected symbol specifications in
     *     advance. Default values are used if 2D bar code parameters are not specified within the 2D print command.<br/>
     *                  <br/>
     *     Notice: The symbol list to be supported, the symbol default, available range of its magnification value, maximum data
     *     length to be encoded, and available characters for QR Code may differ depending on the product specification.<br/>
     * <br/>
     * <b>Exceptions:</b>
     *     <exception cref="ArgumentNullException">Specified textString or printParameters parameter was null.</exception>
     * <br/>
     *
     * @param barCodeType Represents the type of bar code to write to the document.
     * @param textString Text to be converted into the bar code to write to the document.
     * @param upper When true sets character reflection style to upper case; value of false sets character reflection style to lower case.
     * @param controlByte An 8-bit value that controls the barcode styling.<br/>Refer to specific barcode type sections of the Command Printer Language for more
     * information on how to use this value.
     * @param parameters Paramaters to adjust printed bar code.
     */
    public void writeBarCode(ParametersExPCL_LP.BarcodeExPCL_LP barCodeType, String textString, boolean upper, byte controlByte, ParametersExPCL_LP parameters)
    {
        if (textString == null)
        {
            throw new IllegalArgumentException("Parameter 'textString' was null.");
        }
        if (parameters == null)
        {
            throw new IllegalArgumentException("Parameter 'parameters' was null.");
        }

        // Bar code command character: upper or lower case.
        int dataType = upper ? 'Z' : 'z';

        // Barcode parameters only select a font (and possibly power-down), so unlike writeText
        // nothing is switched back afterwards.
        byte[] paramString = parameterString(parameters, PrintingType.Barcode);
        addToDoc(m_Document, paramString);

        addToDoc(m_Document, (byte) Document.ESC);
        // Command layout is ESC, then 'Z' or 'z', then the barcode type as decimal digits, then
        // one character whose code equals textString.length(), then controlByte as a character.
        // The data and EOL follow. A 12-character text sends a length character of code 12.
        addToDoc(m_Document, String.format(Locale.US, "%c%d%c%c", dataType, barCodeType.getValue(), textString.length(), controlByte & 0xFF));

        // Print the text and add CR LF string to the text....
        addToDoc(m_Document, textString);

        addToDoc(m_Document, EOL);
    }


    /**
     * Writes a GS1 DataBar type bar code to the document using default text parameters.
     * <br/><br/>
     * <b>Description:</b><br/>
     *     <b>GS1 DataBar bar code:</b>   If you specify the bar code type as GS1 DataBar formats, supply any valid
     *     characters as per the GS1 DataBar specifications.<br/>
     *     <br/>
     *     The GS1 DataBar symbols encode only the numeric string parameter independently.<br/>
     *     <br/>
     *     The printer should support the GS1 DataBar Omnidirectional, GS1 Databar Truncated, GS1 DataBar Stacked,
     *     GS1 DataBar Stacked Omnidirectional, GS1 DataBar Limited  and GS1 DataBar Expanded. The absence of
     *     support for symbols or related parameters results in either ignoring them or erroneous operation.
     *     <br/>
     *     Notice: The related parameters could be different depending on the particular model of this printer family.
     *     The function to add the check digit is not supported.<br/>
     * <br/>
     * <b>Exceptions:</b>
     *     <exception cref="ArgumentNullException">Specified textString was null.</exception>
     * <br/>
     *
     * @param barCodeType Represents the type of GS1 Databar compliant bar code to write to the document.
     * @param textString Text to be converted into the GS1 Databar compliant bar code to write to the document.
     * @param upper When true sets character reflection style to upper case; value of false sets character reflection style to lower case.
     * @param thickness The ratio of the thicker elements to the thinnest (sets the width of the
     * narrow line), multiplier of a module width.<br/>
     * 0x01 to 0x12 is allowed from 1 to 18<br/>
     * @param xUndercut  Horizontal amount that the symbol should be undercut when printed
     * on the label, 0x00 to 0x03 is allowed from 0 to 3<br/>
     * @param yUndercut  Vertical amount that the symbol should be undercut when printed on
     * the label, 0x00 to 0x03 is allowed from 0 to 3<br/>
     * @param rowHeight  Multiplier of module width to use as bar code row height, 0x01 to
     * 0x12 is allowed from 1 to 18<br/>
     */
    public void writeBarCodeGS1DataBar(ParametersExPCL_LP.GS1DataBar barCodeType, String textString, boolean upper, byte thickness, byte xUndercut,
                                       byte yUndercut, byte rowHeight)
    {
        writeBarCodeGS1DataBar(barCodeType, textString, upper, thickness, xUndercut, yUndercut, rowHeight, new ParametersExPCL_LP());
    }

    /**
     * Writes a GS1 DataBar type bar code to the document.
     * <br/><br/>
     * <b>Description:</b><br/>
     *     <b>GS1 DataBar bar code:</b>   If you specify the bar code type as GS1 DataBar formats, supply any valid
     *     characters as per the GS1 DataBar specifications.<br/>
     *     <br/>
     *     The GS1 DataBar symbols encode only the numeric string parameter independently.<br/>
     *     <br/>
     *     The printer should support the GS1 DataBar Omnidirectional, GS1 Databar Truncated, GS1 DataBar Stacked,
     *     GS1 DataBar Stacked Omnidirectional, GS1 DataBar Limited  and GS1 DataBar Expanded. The absence of
     *     support for symbols or related parameters results in either ignoring them or erroneous operation.
     *     <br/>
     *     Notice: The related parameters could be different depending on the particular model of this printer family.
     *     The function to add the check digit is not supported.<br/>
     * <br/>
     * <b>Exceptions:</b>
     *     <exception cref="ArgumentNullException">Specified textString or printParameters parameter was null.</exception>
     * <br/>
     *
     * @param barCodeType Represents the type of GS1 Databar compliant bar code to write to the document.
     * @param textString Text to be converted into the GS1 Databar compliant bar code to write to the document.
     * @param upper When true sets character reflection style to upper case; value of false sets character reflection style to lower case.
     * @param thickness The ratio of the thicker elements to the thinnest (sets the width of the
     * narrow line), multiplier of a module width.<br/>
     * 0x01 to 0x12 is allowed from 1 to 18<br/>
     * @param xUndercut  Horizontal amount that the symbol should be undercut when printed
     * on the label, 0x00 to 0x03 is allowed from 0 to 3<br/>
     * @param yUndercut  Vertical amount that the symbol should be undercut when printed on
     * the label, 0x00 to 0x03 is allowed from 0 to 3<br/>
     * @param rowHeight  Multiplier of module width to use as bar code row height, 0x01 to
     * 0x12 is allowed from 1 to 18<br/>
     * @param parameters Paramaters to adjust printed bar code.
     */
    public void writeBarCodeGS1DataBar(ParametersExPCL_LP.GS1DataBar barCodeType, String textString, boolean upper, byte thickness, byte xUndercut,
                                       byte yUndercut, byte rowHeight, ParametersExPCL_LP parameters)
    {
        if (textString == null)
        {
            throw new IllegalArgumentException("Parameter 'textString' was null.");
        }
        if (parameters == null)
        {
            throw new IllegalArgumentException("Parameter 'parameters' was null.");
        }

        // Ranges are checked on the signed byte values: thickness and rowHeight must be 1 to 18
        // (0x01 to 0x12), and the undercuts at most 3.
        if(thickness < 1 || thickness > 18)
        {
            throw new IllegalArgumentException(String.format(Locale.getDefault(), "Parameter 'thickness' must be a character from 0x01 to 0x12. Value given was %x.", thickness));
        }

        if( xUndercut > 3)
        {
            throw new IllegalArgumentException(String.format(Locale.getDefault(), "Parameter 'xUndercut' must be a character from 0x00 to 0x03, a value given was %x.", xUndercut));
        }
        if( yUndercut > 3)
        {
            throw new IllegalArgumentException(String.format(Locale.getDefault(), "Parameter 'yUndercut' must be a character from 0x00 to 0x03,  a value given was %x.", yUndercut));
        }

        if(rowHeight < 1 || rowHeight > 18)
        {
            throw new IllegalArgumentException(String.format(Locale.getDefault(), "Parameter 'rowHeight' must be a character from 0x01 to 0x12, a value given was %x.", rowHeight));
        }

        // Bar code command character: upper or lower case.
        int dataType = upper ? 'Z' : 'z';

        byte[] paramString = parameterString(parameters, PrintingType.Barcode);
        addToDoc(m_Document, paramString);

        addToDoc(m_Document, (byte) Document.ESC);
        // Layout is ESC, then 'Z' or 'z', then '6', then the type as one character (not decimal
        // digits as in writeBarCode), then the length as one character, then thickness. After that
        // come xUndercut, yUndercut and rowHeight as raw bytes and the fixed byte 0x16 before the
        // data.
        addToDoc(m_Document, String.format(Locale.US, "%c6%c%c%c", dataType, barCodeType.getValue(), textString.length(), thickness));


        byte[] sizeParameters = new byte[] {xUndercut, yUndercut};
        addToDoc(m_Document, sizeParameters);

        addToDoc(m_Document, rowHeight);
        addToDoc(m_Document, (byte)0x16);

        // Print the text and add CR LF string to the text....
        addToDoc(m_Document, textString);

        addToDoc(m_Document, EOL);
    }


    /**
     * Writes a QR Code type bar code to the document using default QR Code bar code parameters.
     * <br/><br/>
     * <b>Description:</b><br/>
     *     If you specify the bar code type as QR, with an optional value of for Size.<br/>
     *     <br/>
     *     The data parameters should be specified in the order: model type, error correction,
     *     size and symbol structural information.<br/>
     * <br/>
     * <b>Exceptions:</b>
     *     <exception cref="ArgumentNullException">Specified textString was null.</exception>
     * <br/>
     *
     * @param textString Text to be converted into the QR Code bar code to write to the document.
     * @param upper When true sets character reflection style to upper case; value of false sets character reflection style to lower case.
     * @param modelType Specifies the QR bar code model type, 1 or 2 are accepted.<br/>
     * <br/>
     * Model 2 is the currently recommended version to obtain the advanced features which are
     * not supported by Model 1, and should be used.
     * @param errorLevel Specifies the level of recovery of errors in the scanned data. Specifying
     * one of the following values improves the damage tolerance ability.<br/>
     * <br/>
     * 'L' Level L (Low, acceptable level of damage, recovery of about 7% of errors)<br/>
     * 'M' Level M (Middle, recovery of about 15% of errors)<br/>
     * 'Q' Level Q (Quarter, recovery of about 25% of errors)<br/>
     * 'H' Level H (High, recovery of around 30% of errors)<br/>
     * @param pixelMultiplier Number of dot rows and dot columns used as a single
     * unit. Value can be :<br/>
     * 0 to 4 (big) is allowed
     */
    public void writeBarCodeQRCode(String textString, boolean upper, int modelType, byte errorLevel, int pixelMultiplier)
    {
        writeBarCodeQRCode(textString, upper, modelType, errorLevel, pixelMultiplier, new ParametersExPCL_LP());
    }

    /**
     * Writes a QR Code type bar code to the document the passed parameters.
     * <br/><br/>
     * <b>Description:</b><br/>
     *     If you specify the bar code type as QR, with an optional value of for Size.<br/>
     *     <br/>
     *     The data parameters should be specified in the order: model type, error correction,
     *     size and symbol structural information.<br/>
     * <br/>
     * <b>Exceptions:</b>
     *     <exception cref="ArgumentNullException">Specified textString or printParameters parameter was null.</exception>
     * <br/>
     *
     * @param textString Text to be converted into the QR Code bar code to write to the document.
     * @param upper When true sets character reflection style to upper case; value of false sets character reflection style to lower case.
     * @param modelType Specifies the QR bar code model type, 1 or 2 are accepted.<br/>
     * <br/>
     * Model 2 is the currently recommended version to obtain the advanced features which are
     * not supported by Model 1, and should be used.
     * @param errorLevel Specifies the level of recovery of errors in the scanned data. Specifying
     * one of the following values improves the damage tolerance ability.<br/>
     * <br/>
     * 'L' Level L (Low, acceptable level of damage, recovery of about 7% of errors)<br/>
     * 'M' Level M (Middle, recovery of about 15% of errors)<br/>
     * 'Q' Level Q (Quarter, recovery of about 25% of errors)<br/>
     * 'H' Level H (High, recovery of around 30% of errors)<br/>
     * @param pixelMultiplier Number of dot rows and dot columns used as a single
     * unit. Value can be :<br/>
     * 0 to 4 (big) is allowed
     * @param parameters Paramaters to adjust printed bar code.
     */
    public void writeBarCodeQRCode(String textString, boolean upper, int modelType, byte errorLevel, int pixelMultiplier, ParametersExPCL_LP parameters)
    {
        if (textString == null)
        {
            throw new IllegalArgumentException("Parameter 'textString' was null.");
        }
        if (parameters == null)
        {
            throw new IllegalArgumentException("Parameter 'parameters' was null.");
        }

        if(modelType < 1 || modelType > 2)
        {
            throw new IllegalArgumentException(String.format(Locale.getDefault(), "Parameter 'model' must be an integer from 1 to 2, a value of %d was given.", modelType));
        }

        // Only the upper-case letters L, M, Q and H are accepted.
        if(errorLevel != 'L' && errorLevel != 'Q' && errorLevel != 'M' && errorLevel != 'H')
        {
            throw new IllegalArgumentException(String.format(Locale.getDefault(), "Parameter 'correctionLevel' must be a 'L', 'M', 'Q' or 'H' char, value given was %c.", errorLevel));
        }

        if(pixelMultiplier < 0 || pixelMultiplier > 4)
        {
            throw new IllegalArgumentException(String.format(Locale.getDefault(), "Parameter 'pixelMultiplier' must be an integer from 0 to 4, value given was %d.", pixelMultiplier));
        }

        // Bar code command character: upper or lower case.
        int dataType = upper ? 'Z' : 'z';

        byte[] paramString = parameterString(parameters, PrintingType.Barcode);
        addToDoc(m_Document, paramString);

        addToDoc(m_Document, (byte) Document.ESC);
        // The command is '7', then the model digit, then the error letter, then a literal 'A'.
        addToDoc(m_Document, String.format(Locale.US, "%c7%d%cA", dataType, modelType, errorLevel));

        // Data length as two bytes, high byte first: 300 characters gives 0x01, 0x2C. The count is
        // in Java chars of textString.
        byte[] constants = new byte[] { (byte) (textString.length() / 256), (byte) (textString.length() % 256) };
        addToDoc(m_Document, constants);

        // The multiplier is sent as one ASCII digit '0' to '4', not as a raw byte.
        addToDoc(m_Document, String.format(Locale.US, "%d", pixelMultiplier));

        // Print the text and add CR LF string to the text....
        addToDoc(m_Document, textString);

        addToDoc(m_Document, EOL);
    }

    /**
     * Writes a PDF417 type bar code to the document using default PDF417 bar code parameters.
     * <br/><br/>
     * <b>Description:</b><br/>
     *     Please refer to the "Text" section of this document for descriptions of the parameters.<br/>
     * <br/>
     * <b>Exceptions:</b>
     *     <exception cref="ArgumentNullException">Specified textString was null.</exception>
     * <br/>
     *
     * @param textString Text to be converted into the PDF417 bar code to write to the document.
     * @param redundancyLevel redundancy level which changes the error correction capacity,
     * it changes the bar code dimension.<br/>
     * Value between 0 and 8 is allowed
     * <br/>
     */
    public void writeBarCodePDF417(String textString, int redundancyLevel)
    {
        writeBarCodePDF417(textString, redundancyLevel, new ParametersExPCL_LP());
    }

    /**
     * Writes a PDF417 type bar code to the document the passed parameters.
     * <br/><br/>
     * <b>Description:</b><br/>
     *     Please refer to the "Text" section of this document for descriptions of the parameters.<br/>
     * <br/>
     * <b>Exceptions:</b>
     *     <exception cref="ArgumentNullException">Specified textString was null.</exception>
     * <br/>
     *
     * @param textString Text to be converted into the PDF417 bar code to write to the document.
     * @param redundancyLevel redundancy level which changes the error correction capacity,
     * it changes the bar code dimension.<br/>
     * Value between 0 and 8 is allowed
     * <br/>
     * @param parameters Paramaters to adjust printed bar code.
     */
    public void writeBarCodePDF417(String textString, int redundancyLevel, ParametersExPCL_LP parameters)
    {
        if (textString == null)
        {
            throw new IllegalArgumentException("Parameter 'textString' was null.");
        }

        if(redundancyLevel < 0 || redundancyLevel > 8)
        {
            throw new IllegalArgumentException(String.format(Locale.getDefault(), "Parameter 'redundancyLevel' must be an integer from 0 to 8, value given was %d.", redundancyLevel));
        }

        byte[] paramString = parameterString(parameters, PrintingType.Barcode);
        addToDoc(m_Document, paramString);

        addToDoc(m_Document, (byte) Document.ESC);
        // The lower-case 'z' command is always used here. The redundancy level is one digit
        // between fixed text, and the trailing %c with 6 sends the byte 0x06.
        addToDoc(m_Document, String.format(Locale.US, "z91%d002%c",redundancyLevel,6));

        // Same two-byte, high-byte-first length as the QR command.
        byte[] constants = new byte[] { (byte) (textString.length() / 256), (byte) (textString.length() % 256) };
        addToDoc(m_Document, constants);

        // Print the text and add CR LF string to the text....
        addToDoc(m_Document, textString);

        addToDoc(m_Document, EOL);
    }

    /**
     * Writes an image to the document from the specified file path.
     * <br/><br/>
     * <b>Description:</b><br/>
     *     As with plain bar code and text, graphic data is specified in its location and sized in pixels. The procedure
     *     for preparing data in this form uses techniques similar to writing plain text - it just prints graphics
     *     instead of text.<br/>
     * <br/>
     * <b>Exceptions:</b>
     *     <exception cref="ArgumentException">An image could not be loaded from the specified file.</exception>
     *     <exception cref="ArgumentOutOfRangeException">The printDotWidth parameter was set to 0 or less.</exception>
     * <br/>
     *
     * @param filePath Path to the image to load into and print on the page.
     * @param printHeadWidth Width of the printhead in dots.
     */
    public void writeImage(String filePath, int printHeadWidth)
    {
        // decodeFile returns null instead of throwing when the file cannot be read or decoded;
        // that null becomes the exception below. The image is then printed with the default
        // threshold of 128.
        Bitmap workingBitmap = BitmapFactory.decodeFile(filePath);

        if (workingBitmap == null)
        {
            throw new IllegalArgumentException("Unable to load image file.");
        }

        writeImage(workingBitmap, printHeadWidth);
    }

    /**
     * Adds the passed image object data to the current document. Pixels darker than 128 are printed black, while lighter ones are printed with "lift-off" (heat from resistor raised high enough to not print, but not low enough to melt, the color);<br/>
     * <br/>
     * <b>Description:</b><br/>
     *     As with plain bar code and text, graphic data is specified in its location and sized in pixels. The procedure
     *     for preparing data in this form uses techniques similar to writing plain text - it just prints graphics
     *     instead of text.<br/>
     * <br/>
     * <b>Exceptions:</b>
     *     <exception cref="ArgumentNullException">imageObject parameter was null.</exception>
     *     <exception cref="ArgumentOutOfRangeException">The printDotWidth parameter was set to 0 or less.</exception>
     * <br/>
     *
     * @param imageObject Reference to an in-memory image object to.
     * @param printDotWidth Width of the printhead in dots.
     * @throws IllegalArgumentException imageObject parameter was invalid.
     */
    public void writeImage(Bitmap imageObject, int printDotWidth) throws IllegalArgumentException
    {
        writeImage(imageObject, printDotWidth, 128);
    }

    /**
     * Adds the passed image object data to the current document using the specified dot width. Pixels darker than the passed darkness level are printed black while lighter ones are printed with "lift-off".
     * <br/><br/>
     * <b>Description:</b><br/>
     *     As with plain bar code and text, graphic data is specified in its location and sized in pixels. The procedure
     *     for preparing data in this form uses techniques similar to writing plain text - it just prints graphics
     *     instead of text.<br/>
     * <br/>
     * <b>Exceptions:</b>
     *     <exception cref="ArgumentNullException">imageObject parameter was null.</exception>
     *     <exception cref="ArgumentOutOfRangeException">The printDotWidth parameter was set to 0 or less, or the darknessThreshold parameter was not between 0 and 255.</exception>
     * <br/>
     *
     * @param imageObject Reference to an in-memory image object to.
     * @param printDotWidth Width of the printhead in dots.
     * @param darknessThreshold Pixels in imageObject with values darker than this value will be printed; 0 to 255.
     */
    public void writeImage(Bitmap imageObject, int printDotWidth, int darknessThreshold) throws IllegalArgumentException
    {
        // Each image row becomes one printed dot row. Rows with any dark dot go out as a graphics
        // line; blank rows are counted and sent as ESC 'J' n paper feeds. All checks run before
        // anything is appended, so a rejected call leaves the document unchanged.
        if (imageObject == null)
            throw new IllegalArgumentException("Parameter 'imageObject' was null.");
        if (printDotWidth < 1)
            throw new IllegalArgumentException("Parameter 'printHeadWidth' must be greater than 0.");
        if (darknessThreshold < 0 || darknessThreshold > 255)
            throw new IllegalArgumentException("Parameter 'darknessThreshold' was invalid.  Value must be between 0 - 255.");

        final int height = imageObject.getHeight();
        final int width = imageObject.getWidth();

        // Bytes per dot row, rounded up: 384 dots gives 48 bytes, 385 gives 49.
        final int numBytes = (printDotWidth + 7) >> 3;
        // The row buffer is reused for every row. Bytes at index ceil(width / 8) and above are
        // never written, so when the image is narrower than the printhead they stay 0 and print
        // blank on every row.
        byte[] dataBytes = new byte[numBytes];

        int[] pixels = new int[width * height];

        // Reads the whole bitmap at once as ARGB ints in row-major order with stride width, so
        // pixel (x, y) is at y * width + x. This holds width * height ints in memory.
        imageObject.getPixels(pixels, 0, width, 0, 0, width, height);

        int blankLines = 0;
        // Counts consecutive blank rows not yet fed. The flush at 255 below keeps it within one
        // byte.
        for (int yPos = 0; yPos < height; yPos++)	// for every row of pixels horizontally
        {
            boolean isBlankLine = true;
            for (int xPos = 0; xPos < width; xPos += 8)
            {
                int offset = yPos * width + xPos;

                // Only 8-column groups that start below printDotWidth are kept; wider images are
                // cut on the right, not scaled. With printDotWidth 385, the group at 384 is still
                // kept and covers columns 384 to 391.
                if (xPos >= printDotWidth) break;

                byte bit = 0;

                // A pixel prints only if its alpha is above darknessThreshold and R+G+B is below 3
                // * darknessThreshold. With the default 128, opaque black (alpha 255, sum 0)
                // prints. Mid-grey 128,128,128 (sum 384) does not print, since 384 is not below
                // 384. A pixel with alpha 128 or less never prints. The substitute 0xFFFFFF has
                // alpha 0, so padding never prints. The first pixel of the group goes to bit 7, so
                // the leftmost dot is the most significant bit.
                int argb = (xPos < width) ? pixels[offset] : 0xFFFFFF;	//if not beyond right edge, get argb value; else white always
                byte thisBit = (byte)( ((((argb>>24)&0xFF)>darknessThreshold) && ((argb&0xFF)+((argb>>8)&0xFF)+((argb>>16)&0xFF) < darknessThreshold*3)) ? 1 : 0);
                bit |= (byte) (thisBit << (7));

                argb = (xPos+1 < width) ? pixels[offset+1] : 0xFFFFFF;	//if not beyond right edge, get argb value; else white always
                thisBit = (byte) ( ((((argb>>24)&0xFF)>darknessThreshold) && ((argb&0xFF)+((argb>>8)&0xFF)+((argb>>16)&0xFF) < darknessThreshold*3)) ? 1 : 0);
                bit |= (byte) (thisBit << (6));

                argb = (xPos+2 < width) ? pixels[offset+2] : 0xFFFFFF;	//if not beyond right edge, get argb value; else white always
                thisBit = (byte) ( ((((argb>>24)&0xFF)>darknessThreshold) && ((argb&0xFF)+((argb>>8)&0xFF)+((argb>>16)&0xFF) < darknessThreshold*3)) ? 1 : 0);
                bit |= (byte) (thisBit << (5));

                argb = (xPos+3 < width) ? pixels[offset+3] : 0xFFFFFF;	//if not beyond right edge, get argb value; else white always
                thisBit = (byte) ( ((((argb>>24)&0xFF)>darknessThreshold) && ((argb&0xFF)+((argb>>8)&0xFF)+((argb>>16)&0xFF) < darknessThreshold*3)) ? 1 : 0);
                bit |= (byte) (thisBit << (4));

                argb = (xPos+4 < width) ? pixels[offset+4] : 0xFFFFFF;	//if not beyond right edge, get argb value; else white always
                thisBit = (byte) ( ((((argb>>24)&0xFF)>darknessThreshold) && ((argb&0xFF)+((argb>>8)&0xFF)+((argb>>16)&0xFF) < darknessThreshold*3)) ? 1 : 0);
                bit |= (byte) (thisBit << (3));

                argb = (xPos+5 < width) ? pixels[offset+5] : 0xFFFFFF;	//if not beyond right edge, get argb value; else white always
                thisBit = (byte) ( ((((argb>>24)&0xFF)>darknessThreshold) && ((argb&0xFF)+((argb>>8)&0xFF)+((argb>>16)&0xFF) < darknessThreshold*3)) ? 1 : 0);
                bit |= (byte) (thisBit << (2));

                argb = (xPos+6 < width) ? pixels[offset+6] : 0xFFFFFF;	//if not beyond right edge, get argb value; else white always
                thisBit = (byte) ( ((((argb>>24)&0xFF)>darknessThreshold) && ((argb&0xFF)+((argb>>8)&0xFF)+((argb>>16)&0xFF) < darknessThreshold*3)) ? 1 : 0);
                bit |= (byte) (thisBit << (1));

                argb = (xPos+7 < width) ? pixels[offset+7] : 0xFFFFFF;	//if not beyond right edge, get argb value; else white always
                thisBit = (byte) ( ((((argb>>24)&0xFF)>darknessThreshold) && ((argb&0xFF)+((argb>>8)&0xFF)+((argb>>16)&0xFF) < darknessThreshold*3)) ? 1 : 0);

                bit |= thisBit;

                dataBytes[xPos >> 3] = bit;

                // One dark dot anywhere in the row makes the row non-blank.
                isBlankLine &= (bit == 0);
            }

            if (!isBlankLine)	//if not all lines empty ('whiteout'):
            {
                // Pending blank rows are fed before the dark row so the row lands at its image
                // position.
                if (blankLines > 0)	//first, write empty lines before writing nonempty lines
                {
                    addToDoc(m_Document, "\u001b");
                    addToDoc(m_Document, "J");
                    addToDoc(m_Document, (byte) blankLines);

                    blankLines = 0; //reset empty rows tally
                }

                // numBytes is narrowed to one byte here, so the row-length field can hold the byte
                // count only for widths up to 2040 dots (255 bytes).
                addToDoc(m_Document, compressGraphicLine(dataBytes, (byte) numBytes)); //compress applicable rows for data write and write
            }
            else	//write up to 255 empty lines
            {
                blankLines++;
                // Flushing at 255 keeps the feed count within one byte. For example, 600 blank
                // rows in a row become feeds of 255, 255 and 90.
                if (blankLines == 255)	//if 255 lines reached, write max lines of empty space to save header bytes
                {
                    addToDoc(m_Document, "\u001b");
                    addToDoc(m_Document, "J");
                    addToDoc(m_Document, (byte) blankLines);

                    blankLines = 0; //reset empty rows tally
                }
            }
        }

        // Blank rows at the bottom of the image are still fed, so the image keeps its full height
        // on paper.
        if (blankLines > 0)	//write remaining empty lines
        {
            addToDoc(m_Document, "\u001b");
            addToDoc(m_Document, "J");
            addToDoc(m_Document, (byte) blankLines);
        }
    }

    /**
     * Compresses runs of identical bytes within a dot row of image pixels.
     * @param lineBytes Pixel data sequence of the image's dot row.
     * @param numBytes Length of lineBytes.
     * @return Data sequence for most efficient way to print the image.
     */
    private byte[] compressGraphicLine(byte[] lineBytes, byte numBytes)
    {
        // Layout of a compressed row: ESC 'v', 0x01, the row length in bytes, then pairs of
        // (header, data byte). A header of 0 stands for one literal byte; any other header h
        // stands for a run of 257 - h copies of the byte after it. For example, the row AA AA AA
        // 00 becomes FE AA 00 00: 257 - 3 = 254 = 0xFE for the run of three, then header 0 for the
        // single 00.
        ByteArrayOutputStream compressedStream = new ByteArrayOutputStream(128);	//compressed stream, to be returned by this method

        addToDoc(compressedStream, "\u001bv");
        addToDoc(compressedStream, (byte) (0x01));	//initiates compression mode
        addToDoc(compressedStream, numBytes);

        byte prevByte = 0;
        // A segment is written only when a different byte arrives, so the last segment is still
        // pending when the loop ends and is written after it.
        int similarities = 0;	//length of the current run of identical bytes

        for (int pos = 0; pos < lineBytes.length; pos++) //compress with RLE
        {
            if (similarities == 0)	//start a new run
            {
                prevByte = lineBytes[pos];
                similarities = similarities + 1;
            }
            else if (similarities < 128 && prevByte == lineBytes[pos]) //keep tally of similar bytes
                similarities = similarities + 1;
            else //if a discrepancy between prevByte and current byte is found, write header for repetitions and nonrepetitions
            {
                // A run of one gets header 0. 257 - 1 = 256 would wrap to the same byte 0 when
                // cast, so both paths agree.
                if (similarities == 1)	//if just one segment detected
                    similarities -= 1;	//set up header to code for a single byte
                else
                    similarities = 257 - similarities;	//set up header to code for repeating max times saved in similarities

                addToDoc(compressedStream, (byte) (similarities));
                addToDoc(compressedStream, prevByte);

                prevByte = lineBytes[pos];
                similarities = 1;
            }
        }

        // The pending segment always uses 257 - similarities, even for a single byte. (byte) 256
        // is 0, so a lone last byte still codes as one literal.
        if (similarities > 0)	//if last segment was repetition-compressible
        {
            addToDoc(compressedStream, (byte) (257 - similarities));
            addToDoc(compressedStream, prevByte);
        }

        // The raw form below is ESC 'V' 0x01 0x00 plus the row, which is four bytes more than the
        // row itself. The compressed form is kept only while it is at most one byte longer than
        // the row. Example: a 4-byte row of four different bytes compresses to 4 + 8 = 12 bytes,
        // which is more than 5, so it goes out raw as 8 bytes.
        if (compressedStream.size() > (lineBytes.length + 1))	//if compression-with-header makes it longer, don't compress.
        {
            compressedStream.reset();	//reset
            // reset() empties the stream, so the raw form is built from scratch and none of the
            // compressed bytes remain.
            addToDoc(compressedStream, "\u001b");
            addToDoc(compressedStream, "V");
            addToDoc(compressedStream, new byte[] { 0x01, 0x00 });

            for (int pos = 0; pos < lineBytes.length; pos++) //add pure image data each row
            {
                addToDoc(compressedStream, lineBytes[pos]);
            }
        }

        return compressedStream.toByteArray();
    }

    /**
     * Writes a PDF file to the document.<br/>
     * <br/>
     * <b>Description:</b><br/>
     *                  This method scales the PDF page to the given print size before
     *                  rendering the image. For details, see the writeImage() method.<br/>
     * <br/>
     * <b>Exceptions:</b>
     *     <exception cref="FileNotFoundException">File could not be found.</exception>
     *     <exception cref="ArgumentOutOfRangeException">The printDotWidth parameter was less than one.</exception>
     * <br/>
     *
     * @param pdfFilePath File Path to the PDF file to load into memory.
     * @param printDotWidth Width of the printhead in dots.
     */
    public void writePDF(String pdfFilePath, final int printDotWidth) throws Exception
    {
        MuPDFCore pdfCore = new MuPDFCore(pdfFilePath);

        int pages = pdfCore.countPages();

        for(int i=0; i<pages; i++)
        {
            int x0 = 0;
            int y0 = 0;
            float pageWidth = pdfCore.getPageSize(i).x;
            float pageHeight = pdfCore.getPageSize(i).y;

            // Scaling makes each page as wide as the printhead, and the height follows the page's
            // aspect ratio; the int casts truncate. A 612 x 792 page at 384 dots scales by about
            // 0.627, giving a bitmap of about 384 x 496.
            final float scale = printDotWidth/pageWidth;

            int bitmapWidth = (int) (pageWidth*scale);
            int bitmapHeight = (int) (pageHeight*scale);

            Bitmap bitmap = Bitmap.createBitmap(bitmapWidth, bitmapHeight, Bitmap.Config.ARGB_8888);
            pdfCore.drawPage(bitmap, i, bitmapWidth, bitmapHeight, x0, y0, bitmapWidth, bitmapHeight, pdfCore.new Cookie());

            // Each page goes through writeImage with threshold 128. Pages are appended back to
            // back with no form feed between them.
            writeImage(bitmap, printDotWidth);
            bitmap.recycle();
        }
    }

    /**
     * Writes a form feed character or new page code to the document.
     * <br/><br/>
     * <b>Description:</b><br/>
     *     The procedure Advance page is used to cause a page eject to occur at the printer. The normal method of
     *     advancing a page is to use this function after finishing printing one label or form (usually before
     *     preparing to print the next).<br/>
     *                  <br/>
     *     For non-continuous-form print media, the procedure Advance to Queue Mark can be used instead of
     *     Advance page.
     **/
    public void advanceToNextPage()
    {
        addToDoc(m_Document, (byte)0x0C);	//C = FF = form feed = Advance Page
    }

    /**
     * Instructs the printer to advance to a certain stored "queue mark" position.
     * <br/><br/>
     * <b>Description:</b><br/>
     *     The printer will advance your labels or tags to the given queue mark, as encountered when moving
     *     toward the back of the printer.<br/>
     *
     * @param mark Queue mark to advance to.
     */
    public void advanceToQueueMark(byte mark)
    {
        addToDoc(m_Document, ESC + "QF");
        // The mark is sent as one raw byte right after the command.
        addToDoc(m_Document, mark);	//queue mark number
    }

    //endregion

    //region Private Methods

    /**
     * Obtains the parameter bytes for the document.
     * @param textParam textParameter object containing the settings to write to the header for text.
     * @param printingType PrintingType to select parameters for.
     * @return Parameter bytes written to the document for the specified ParametersExPCL_LP object.
     */
    private byte[] parameterString(ParametersExPCL_LP textParam, PrintingType printingType)
    {
        // Builds the prefix written before each text or barcode item. A font is always selected. A
        // font index of 0 in the parameters means getDefaultFontIndex(), read at this moment, so
        // changing the document default affects only later writes.
        ByteArrayOutputStream paramOutputStream = new ByteArrayOutputStream();

        if (printingType == PrintingType.General)	//if general config parameters (text)
        {
            if (textParam.getFontIndex() == 0)
            {
                addToDoc(paramOutputStream, (byte) Document.ESC);
                addToDoc(paramOutputStream, String.format(Locale.US, "K%d\r", getDefaultFontIndex()));
            }
            else
            {
                addToDoc(paramOutputStream, (byte) Document.ESC);
                addToDoc(paramOutputStream, String.format(Locale.US, "K%d\r", textParam.getFontIndex()));
            }

            // Every attribute switched on here has a counterpart in parameterEndString that
            // switches it off. Keep both methods in step when adding an attribute.
            if (textParam.getIsInverse())
            {
                addToDoc(paramOutputStream, (byte) Document.ESC);
                addToDoc(paramOutputStream, "UR");
            }

            if (textParam.getHorizontalMultiplier() == 2 || textParam.getVerticalMultiplier() == 2)
            {
                byte[] multipliers = new byte[]{0x0F, 0x1D};
                multipliers[0] = (byte) (textParam.getHorizontalMultiplier() == 2 ? 0x0E : 0x0F);	//doubled width or not
                multipliers[1] = (byte) (textParam.getVerticalMultiplier() == 2 ? 0x1C : 0x1D);	//doubled height or not
                addToDoc(paramOutputStream, multipliers);
            }

            if (textParam.getIsUnderline())
            {
                addToDoc(paramOutputStream, (byte) Document.ESC);
                addToDoc(paramOutputStream, "UU");
            }

            if (textParam.getIsBold())
            {
                addToDoc(paramOutputStream, (byte) Document.ESC);
                addToDoc(paramOutputStream, "U1");
            }

            if (textParam.getIsUnderline())
            {
                addToDoc(paramOutputStream, (byte) Document.ESC);
                addToDoc(paramOutputStream, "P-");
            }

            if (textParam.getIsRightToLeftTextDirection())
            {
                addToDoc(paramOutputStream, (byte) Document.ESC);
                addToDoc(paramOutputStream, "FR");
            }

            if( textParam.getIsPCLineDrawCharSet())
            {
                addToDoc(paramOutputStream, (byte) Document.ESC);
                addToDoc(paramOutputStream, "F2");
            }
        }

        // Barcodes get only the font selection; none of the text attributes above are sent for
        // them.
        if (printingType == Document.PrintingType.Barcode)	//if bar code parameters
        {
            if (textParam.getFontIndex() == 0)
            {
                addToDoc(paramOutputStream, (byte) Document.ESC);
                addToDoc(paramOutputStream, String.format(Locale.US, "K%d\r", getDefaultFontIndex()));
            }
            else
            {
                addToDoc(paramOutputStream, (byte) Document.ESC);
                addToDoc(paramOutputStream, String.format(Locale.US, "K%d\r", textParam.getFontIndex()));
            }
        }

        // Auto power-down is sent here only for values below 100, as two digits followed by a
        // literal 0: 5 becomes "M050\r" and 45 becomes "M450\r".
        if (textParam.getAutoPowerDownTimer() < 100)
        {
            addToDoc(paramOutputStream, (byte) Document.ESC);
            addToDoc(paramOutputStream, String.format(Locale.US, "M%02d0\r", textParam.getAutoPowerDownTimer()));
        }

        return paramOutputStream.toByteArray();
    }

    /**
     * Returns the parameter bytes to end (initial) parameter settings for the document.
     * @param textParam textParameter object containing the settings to end for text.
     * @param printingType PrintingType to select parameters for.
     * @return End parameter bytes written to the document for the specified ParametersExPCL_LP object.
     */
    private byte[] parameterEndString(ParametersExPCL_LP textParam, PrintingType printingType)
    {
        // Switches off only what parameterString switched on; printingType is not consulted. The
        // font is not restored, since every write selects its own font again.
        ByteArrayOutputStream paramOutputStream = new ByteArrayOutputStream();

        if (textParam.getIsInverse())
        {
            addToDoc(paramOutputStream, (byte) Document.ESC);
            addToDoc(paramOutputStream, "Un");
        }

        if (textParam.getHorizontalMultiplier() == 2 || textParam.getVerticalMultiplier() == 2)
        {
            addToDoc(paramOutputStream, new byte[]{0x0F, 0x1D});
        }

        if (textParam.getIsUnderline())
        {
            addToDoc(paramOutputStream, (byte) Document.ESC);
            addToDoc(paramOutputStream, "Uu");
        }

        if (textParam.getIsBold())
        {
            addToDoc(paramOutputStream, (byte) Document.ESC);
            addToDoc(paramOutputStream, "U0");
        }

        if (textParam.getIsUnderline())
        {
            addToDoc(paramOutputStream, (byte) Document.ESC);
            addToDoc(paramOutputStream, "P+");
        }

        if (textParam.getIsRightToLeftTextDirection())
        {
            addToDoc(paramOutputStream, (byte) Document.ESC);
            addToDoc(paramOutputStream, "FL");
        }

        if( textParam.getIsPCLineDrawCharSet())
        {
            addToDoc(paramOutputStream, (byte) Document.ESC);
            addToDoc(paramOutputStream, "F1");
        }

        return paramOutputStream.toByteArray();
    }

    //endregion

    //region Inherited Methods

    /**
     * Returns the complete data stream for the document.
     * @return Stream of bytes contained within or for the document.
     */
    @Override
    public byte[] getDocumentData()
    {
        // The result is a settings header followed by everything appended to m_Document so far.
        // m_Document is only read here, so a second call returns the same body again. With
        // constructor defaults and font 3, the header is: ESC "EN", ESC "K3\r", ESC "TF" 0xEE
        // 0x07, ESC 'a' 0x03, ESC "QD+" 0xBE, ESC "M000\r". The header uses the latest values, so
        // a setting changed midway also applies from the start of the document.
        ByteArrayOutputStream docBuffer = new ByteArrayOutputStream();

        addToDoc(docBuffer, (byte)Document.ESC);
        addToDoc(docBuffer, "EN");

        // The default font is sent only together with the page length, so a page length of 0
        // leaves the header without a font selection. Text and barcode writes still select one
        // through parameterString.
        if (getPageLength() != 0)
        {
            addToDoc(docBuffer, (byte)Document.ESC);
            addToDoc(docBuffer,String.format(Locale.US, "K%d\r", getDefaultFontIndex()));
            addToDoc(docBuffer, (byte)Document.ESC);
            addToDoc(docBuffer, "TF");
            // Page length goes low byte first: 2030 becomes 0xEE, 0x07.
            addToDoc(docBuffer, new byte[] { (byte) (getPageLength() % 256), (byte) (getPageLength() / 256) });
        }

        if (getLineSpacing() != 0)
        {
            addToDoc(docBuffer, new byte[] { (byte)Document.ESC, 'a', getLineSpacing() });
        }

        if (getCharacterRemap() != CharacterSetExPCL.International)
        {
            addToDoc(docBuffer, new byte[] { (byte)Document.ESC, 'F', (byte) getCharacterRemap().getValue() });
        }

        if (getPrintContrastLevel() != 2)
        {
            addToDoc(docBuffer, (byte)Document.ESC);
            addToDoc(docBuffer, String.format(Locale.US, "P%d", getPrintContrastLevel()));
        }

        // -53 is 0xCB (203) read as a signed byte, which is the vertical tab default. Likewise -1
        // below is 0xFF, the sensitivity default.
        if (getVerticalTabHeight() != -53)
        {
            addToDoc(docBuffer, new byte[] { (byte)Document.ESC, 'T', 'V', getVerticalTabHeight() });
        }

        if (getHorizontalTabWidth() != 100)
        {
            addToDoc(docBuffer, new byte[] { (byte)Document.ESC, 'T', 'H', getHorizontalTabWidth() });
        }

        if (getSensorSensitivity() != -1)
        {
            addToDoc(docBuffer, new byte[] { (byte)Document.ESC, 'Q', 'Q', getSensorSensitivity() });
        }

        if (getPaperPresenter() != 0)
        {
            addToDoc(docBuffer, new byte[] { (byte)Document.ESC, 'Q', 'D', '+', getPaperPresenter() });
        }

        if (getAutoPowerDownTimer() < 100)
        {
            addToDoc(docBuffer, (byte)Document.ESC);
            addToDoc(docBuffer, String.format(Locale.US, "M%02d0\r", getAutoPowerDownTimer()));
        }

        addToDoc(docBuffer, m_Document.toByteArray());

        return docBuffer.toByteArray();
    }

    // Sets the privates for the printContrastLevel property
    private void setPrintContrastLevel(int value, int minVal, int maxVal)
    {
        // Throws before storing or appending, so a rejected value leaves both the field and the
        // body untouched.
        if (value < minVal || value > maxVal)
        {
            throw new IllegalArgumentException(String.format("Parameter 'value' must be in the range of %d to %d, a value of %d was given.", minVal, maxVal, value));
        }
        m_PrintContrastLevel = value;

        addToDoc(m_Document, (byte) Document.ESC);
        addToDoc(m_Document, String.format(Locale.US, "P%d", value));
    }

    // Sets the privates for the autoPowerDownTimer property
    private void setAutoPowerDownTimer(int value, int minVal, int maxVal)
    {
        if (value < minVal || value > maxVal)
        {
            throw new IllegalArgumentException(String.format("Parameter 'value' must be in the range of %d to %d, a value of %d was given.", minVal, maxVal, value));
        }
        m_AutoPowerDownTimer = value;

        addToDoc(m_Document, (byte) Document.ESC);
        // Same two-digits-plus-0 format as the header. Values of 100 and above print with more
        // digits, for example 300 becomes "M3000\r".
        addToDoc(m_Document, String.format(Locale.US, "M%02d0\r", value));
    }
    //endregion


    public enum CharacterSetExPCL
    {
        /**
         * getValue is the byte sent after ESC 'F' in the header. International is the value the
         * header skips, so only PCLineDraw is ever sent.
         */
        International(1),
        PCLineDraw(2);

        private int value;

        CharacterSetExPCL(int value )
        {
            this.value = value;
        }

        public int getValue()
        {
            return this.value;
        }
    }

}
