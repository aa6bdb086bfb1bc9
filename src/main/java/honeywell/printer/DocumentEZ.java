package honeywell.printer;

import java.io.ByteArrayOutputStream;
import java.util.Locale;

/**
 * Holds the information for a document that can be printed using EZ mode.
 */
public class DocumentEZ extends Document
{
	/** Posible QMark stop modes. */
	public enum QStop
	{
		/** Use current printer setting. */
		Default,
		/** QStop at front of the printer. */
		Front,
		/** QStop at back of the printer. */
		Back,
		/** QStop in the gap between labels. */
		Gap,
		/** Disable the QStop. */
		None	
	}
	
	private int m_InitialPaperBack = 0;
	private int m_PageLength = 0;
	
	private int m_PrintQuantity = 1;
	
	private boolean m_PrintOptimize = false;
	
	private QStop m_QMarkMode = QStop.Default;
	private int m_QMarkDotLines = 0;
	
	/**
	 * Constructor that takes the default font for this document.
	 * @param defaultFont The default font to use for this document.
	 * @throws IllegalArgumentException if parameter is invalid.
	 */
	public DocumentEZ(String defaultFont) throws IllegalArgumentException
	{		
		// This is the exact length writeBarCode requires of bcFont. It is assigned before
		// setDefaultFont runs, so it is already in place during construction.
		m_FontNameLength = 5;
		
		setDefaultFont(defaultFont);
	}
	
	/**
	 * Gets the paper back command value.  0 means don't backup; otherwise value is number of dot lines to backeup the paper.
	 * @return The paper backup value.
	 */
	public int getInitialPaperBackup() { return m_InitialPaperBack; }
	/**
	 * Sets the paper backup value. 0 means don't backup; otherwise value is number of dot lines to backup the paper.
	 * @param dotLines Number of dot lines to backup paper.
	 */
	public void setInitialPaperBackup(int dotLines) throws IllegalArgumentException
	{
		// 0 disables the backup, so getDocumentData emits no BACK option.
		if (dotLines < 0 || dotLines > 8192)
		{
			throw new IllegalArgumentException("Parameter 'dotLines' must be from 0 to 8192, a value of " + dotLines + " was given.");
		}
		
		m_InitialPaperBack = dotLines;
	}
	
	/**
	 * The number of dot lines that the printer will process before the job will be paused. USE ONLY FOR TESTING.
	 * @return The number of dot lines that will be printed before a Pause mode start label.
	 */
	public int getPageLength() { return m_PageLength; }
	
	/**
	 * The number of dot lines that the printer will process before the job will be paused. USE ONLY FOR TESTING.
	 * @param dotLines The number of dot lines that will be printed before a Pause mode start label.
	 */
	public void setPageLength(int dotLines) throws IllegalArgumentException
	{
		// 0 disables the STOP option in getDocumentData.
		if (dotLines < 0 || dotLines > 8192)
		{
			throw new IllegalArgumentException("Parameter 'dotLines' must be from 0 to 8192, a value of " + dotLines + " was given.");
		}
		
		m_PageLength = dotLines;
	}
	
	/**
	 * Gets the number of copies to print.
	 * @return The number of copies to print.
	 */
	public int getPrintQuantity() { return m_PrintQuantity; }
	
	/**
	 * Gets whether the printer can optimize by delaying the rendering of subsequent copies. USE ONLY FOR TESTING.
	 * @return Whether Print Optimizations are Enabled.
	 */
	public boolean getPrintQuantityOptimized() { return m_PrintOptimize; }
	
	/**
	 * Sets the number of copies to print.
	 * @param quantity The number of copies to print.
	 */
	public void setPrintQuantity(int quantity) throws IllegalArgumentException
	{
		// A quantity of 1 emits no quantity option; 2 to 255 emit QUANTITY or QUANTITYNOPT.
		if (quantity < 1 || quantity > 255)
		{
			throw new IllegalArgumentException("Parameter 'quantity' must be from 1 to 255, a value of " + quantity + " was given.");
		}
		
		m_PrintQuantity = quantity;
	}
	
	/**
	 * Enables Print Optimizations which allow the printer to buffer the job and deliver the copies rapidly between one another without requiring intermediate rendering of the copies (by ways of the provided section index). USE
	 * ONLY FOR TESTING.
	 * @param optimize Set True to allow Print Optimizations.
	 */
	public void setPrintQuantityOptimized(boolean optimize)
	{
		// This only matters when the quantity is above 1.
		m_PrintOptimize = optimize;
	}
	
	/**
	 * Gets the number of dot lines printed after which the printer will stop and wait for a Q-mark.
	 * @return The units are steps in direct thermal and 1/2 the print line spacing for thermal transfer.
	 */
	public int getQMarkDotLines() { return m_QMarkDotLines; }
	
	/**
	 * Gets the Q-Mark stop mode.
	 * @return The current Q-Mark stop mode.
	 */
	public QStop getQMarkStop() { return m_QMarkMode; }
	
	/**
	 * Sets the Q-Mark stop mode.
	 * @param mode The mode to set.
	 */
	public void setQMarkStop(QStop mode) throws IllegalArgumentException
	{
		// Default is the value that emits no Q-mark option. Null is rejected rather than treated
		// as Default.
		if (mode == null)
		{
			throw new IllegalArgumentException("Parameter 'mode' cannot be null.");
		}
		
		m_QMarkMode = mode;
	}
	
	/**
	 * Sets the number of dotlines after which will stop and wait for a Q-mark.
	 * @param dotLines The number of dot lines to set units are steps in direct thermal and 1/2 the print line spacing for thermal transfer.
	 */
	public void setQMarkDotLines(int dotLines) throws IllegalArgumentException
	{
		// This count is only sent when the Q-mark mode is Front, Back or Gap.
		if (dotLines < 0 || dotLines > 8192)
		{
			throw new IllegalArgumentException("Parameter 'dotLines' must be from 0 to 8192, a value of " + dotLines + " was given.");
		}
		
		m_QMarkDotLines = dotLines;
	}
	
	/**
	 * Appends a string to be printed at the given row, col in the document using default parameters.
	 * @param textString The string to print.
	 * @param row The row position of the text.
	 * @param col The column position of the text.
	 * @throws IllegalArgumentException if parameter is invalid.
	 */
	public void writeText(String textString, int row, int col) throws Exception
	{		
		// A fresh ParametersEZ each call means default rendering, with the document's default
		// font.
		writeText(textString, row, col, new ParametersEZ());
	}
	
	/**
	 * Appends a string to be printed at the given row, col in the document using the parameters provided.
	 * Accents and other non-English characters should be encoded using the textEncoding in ParametersEZ.
	 * Please refer to the Firmware/Host Interface Programmers Guide for additional details.
	 * @param textString The string to print.
	 * @param row The row position of the text.
	 * @param col The column position of the text.
	 * @param parameters The parameters that describe how to render the text.
	 * @throws Exception if any parameter is invalid, the text encoding is invalid, or if there is a problem writing to the output stream
	 */
	public void writeText(String textString, int row, int col, ParametersEZ parameters) throws Exception
	{
		validatePosition(row, col);
	
		if (textString == null)
		{
			throw new IllegalArgumentException("Parameter 'textString' was null.");
		}
		if (parameters == null)
		{
			throw new IllegalArgumentException("Parameter 'parameters' was null.");
		}
		
		// The option suffix is built once and reused for the bold copy below.
		byte[] paramBytes = parameterString(parameters, PrintingType.General);
		
		// Non-ASCII characters must be encoded using the textEncoding
		// Please refer to the Firmware/Host Interface Programmers Guide for additional details
		byte[] textBytes; 
		// An empty encoding name means decodeAsExtendedASCII builds the bytes. Any other name goes
		// to String.getBytes, which throws UnsupportedEncodingException for an unknown charset.
		if (parameters.getTextEncoding().length() != 0) {
			textBytes = textString.getBytes(parameters.getTextEncoding());
		} else {
			textBytes = decodeAsExtendedASCII(textString);
		}
		
		addToDoc(m_Document, "@" + row + "," + col + ":");
		addToDoc(m_Document, paramBytes);
		addToDoc(m_Document, "|");
		addToDoc(m_Document, textBytes);
		addToDoc(m_Document, "|");
		
		// if bold, print the text again at a 1 dot offset
		if (parameters.getIsBold())
		{
			addToDoc(m_Document, "@" + (row + 1) + "," + (col + 1) + ":");
			addToDoc(m_Document, paramBytes);
			addToDoc(m_Document, "|");
			addToDoc(m_Document, textBytes);
			addToDoc(m_Document, "|");
		}
		
		addToDoc(m_Document, EOL);
	}
	
	/**
	 * Appends a horizontalLine to be printed at the given row, col in the document using default parameters.
	 * @param row The row position to start the drawing.
	 * @param col The column position to start the drawing.
	 * @param length The length of the horizontalLine to draw.
	 * @param thickness The thickness of the horizontalLine.
	 * @throws IllegalArgumentException if parameter is invalid.
	 */
	public void writeHorizontalLine(int row, int col, int length, int thickness) throws IllegalArgumentException
	{		
		writeHorizontalLine(row, col, length, thickness, new ParametersEZ());
	}
	
	/**
	 * Appends a horizontalLine to be printed at the given row, col in the document using the parameters provided.
	 * @param row The row position to start the drawing.
	 * @param col The column position to start the drawing.
	 * @param length The length of the horizontalLine to draw.
	 * @param thickness The thickness of the horizontalLine.
	 * @param parameters The parameters that describe how to render the horizontalLine.
	 * @throws IllegalArgumentException if parameter is invalid.
	 */
	public void writeHorizontalLine(int row, int col, int length, int thickness, ParametersEZ parameters) throws IllegalArgumentException
	{
		validatePosition(row, col);
	
		if (length < 1 || length > 8192)
		{
			throw new IllegalArgumentException("Parameter 'length' must be an integer from 1 to 8192, a value of " + length + " was given.");
		}
		if (thickness < 1 || thickness > 8192)
		{
			throw new IllegalArgumentException("Parameter 'thickness' must be an integer from 1 to 8192, a value of " + thickness + " was given.");
		}
		
		// Line type means inverse and the HM/VM multipliers may be appended.
		byte[] paramBytes = parameterString(parameters, PrintingType.Line);
		
		addToDoc(m_Document, "@" + row + "," + col);
		// L is the length and T is the thickness, both from 1 to 8192 dots. The closing "|" has no
		// data before it.
		addToDoc(m_Document, ":HLINE,L" + length + ",T" + thickness);
		addToDoc(m_Document, paramBytes);
		addToDoc(m_Document, "|");
		addToDoc(m_Document, EOL);
	}
	
	/**
	 * Appends a verticalLine to be printed at the given row, col in the document using default parameters.
	 * @param row The row position to start the drawing.
	 * @param col The column position to start the drawing.
	 * @param length The length of the verticalLine to draw.
	 * @param thickness The thickness of the verticalLine.
	 * @throws IllegalArgumentException if parameter is invalid.
	 */
	public void writeVerticalLine(int row, int col, int length, int thickness) throws IllegalArgumentException
	{		
		writeVerticalLine(row, col, length, thickness, new ParametersEZ());
	}

	/**
	 * Appends a verticalLine to be printed at the given row, col in the document using the parameters provided.
	 * @param row The row position to start the drawing.
	 * @param col The column position to start the drawing.
	 * @param length The length of the verticalLine to draw.
	 * @param thickness The thickness of the verticalLine.
	 * @param parameters The parameters that describe how to render the verticalLine.
	 * @throws IllegalArgumentException if parameter is invalid.
	 */
	public void writeVerticalLine(int row, int col, int length, int thickness, ParametersEZ parameters) throws IllegalArgumentException
	{
		validatePosition(row, col);
	
		if (length < 1 || length > 8192)
		{
			throw new IllegalArgumentException("Parameter 'length' must be an integer from 1 to 8192, a value of " + length + " was given.");
		}
		if (thickness < 1 || thickness > 8192)
		{
			throw new IllegalArgumentException("Parameter 'thickness' must be an integer from 1 to 8192, a value of " + thickness + " was given.");
		}
		
		byte[] paramBytes = parameterString(parameters, PrintingType.Line);
		
		addToDoc(m_Document, "@" + row + "," + col);
		// Same layout as HLINE. L runs down the label here.
		addToDoc(m_Document, ":VLINE,L" + length + ",T" + thickness);
		addToDoc(m_Document, paramBytes);
		addToDoc(m_Document, "|");
		addToDoc(m_Document, EOL);
	}
	
	/**
	 * Appends a bar code to be printed at the given row, col in the document using default parameters.
	 * @param bcFont The font to use for the bar code (SoftFont).
	 * @param textString The string to encode in the bar code.
	 * @param row The row position of the bar code.
	 * @param col The column position of the bar code.
	 * @throws IllegalArgumentException if parameter is invalid.
	 */
	public void writeBarCode(String bcFont, String textString, int row, int col) throws IllegalArgumentException
	{
		// Default bar code rendering sends ",W2,H10".
		ParametersEZ parameters = new ParametersEZ();
		parameters.setHorizontalMultiplier(2);
		parameters.setVerticalMultiplier(10);
		
		writeBarCode(bcFont, textString, row, col, parameters);
	}

	/**
	 * Appends a bar code to be printed at the given row, col in the document using the parameters provided.
	 * @param bcFont The font to use for the bar code (SoftFont).
	 * @param textString The string to encode in the bar code.
	 * @param row The row position of the bar code.
	 * @param col The column position of the bar code.
	 * @param parameters The parameters that describe how to render the bar code.
	 * @throws IllegalArgumentException if parameter is invalid.
	 */
	public void writeBarCode(String bcFont, String textString, int row, int col, ParametersEZ parameters) throws IllegalArgumentException
	{
		validatePosition(row, col);
		
		// A null bcFont is rejected here along with any font whose length is not m_FontNameLength.
		if (bcFont == null || bcFont.length() != m_FontNameLength)
		{
			throw new IllegalArgumentException("Parameter 'bcFont' must be " + m_FontNameLength + " characters in length.");
		}
		
		if (textString == null)
		{
			throw new IllegalArgumentException("Parameter 'textString' was null.");
		}
		
		if (parameters == null)
		{
			throw new IllegalArgumentException("Parameter 'parameters' was null.");
		}
		
		byte[] paramBytes = parameterString(parameters, PrintingType.Barcode);
		
		addToDoc(m_Document, "@" + row + "," + col + ":" + bcFont);
		addToDoc(m_Document, paramBytes);
		// Bar code data is written as a Java string, unlike writeText, which encodes it to bytes
		// itself.
		addToDoc(m_Document, "|" + textString + "|");
		
		addToDoc(m_Document, EOL);
	}
	
	/**
	 * Appends a GSONE bar code to be printed at the given row, col in the document using default parameters.
	 * @param gs1Font The GS1 font to use. Must be "GS1TR", "GS1ST", "GS1SO", "GS1LM", "GS1EX", or "GSONE".
	 * @param primaryData The primary data. Must be numeric.
	 * @param compositeData The composite data.
	 * @param pixelMultiplier Pixel Multiplier value (1-5)
	 * @param sepRowHt Separator Row Height (min 1x Pixel Multiplier value, max 2x Pixel Multiplier)
	 * @param xcut X-Cut (0 <= x < Pixel Multiplier)
	 * @param ycut Y-Cut (0 <= y < Pixel Multiplier)
	 * @param segPerRow Segments Per Row (must be even, up to (and including) 22)
	 * @param row The row position of the bar code.
	 * @param col The column position of the bar code.
	 * @throws IllegalArgumentException if parameter is invalid.
	 */
	public void writeBarCodeGS1DataBar(String gs1Font, String primaryData, String compositeData, int pixelMultiplier, int sepRowHt, int xcut, int ycut, int segPerRow, int row, int col)
	{		
		// Default GS1 rendering uses W2 and H2, since the Barcode type maps the multipliers to W
		// and H.
		ParametersEZ parameters = new ParametersEZ();
		parameters.setHorizontalMultiplier(2);
		parameters.setVerticalMultiplier(2);
		
		writeBarCodeGS1DataBar(gs1Font, primaryData, compositeData, pixelMultiplier, sepRowHt, xcut, ycut, segPerRow, row, col, parameters);
	}
	
	/**
	 * Appends a GSONE bar code to be printed at the given row, col in the document using the parameters provided.
	 * @param gs1Font The GS1 font to use. Must be "GS1TR", "GS1ST", "GS1SO", "GS1LM", "GS1EX", or "GSONE".
	 * @param primaryData The primary data. Must be numeric.
	 * @param compositeData The composite data.
	 * @param pixelMultiplier Pixel Multiplier value (1-5)
	 * @param sepRowHt Separator Row Height (min 1x Pixel Multiplier value, max 2x Pixel Multiplier)
	 * @param xcut X-Cut (0 <= x < Pixel Multiplier)
	 * @param ycut Y-Cut (0 <= y < Pixel Multiplier)
	 * @param segPerRow Segments Per Row (must be even, up to (and including) 22)
	 * @param row The row position of the bar code.
	 * @param col The column position of the bar code.
	 * @param parameters The parameters used to render the bar code.
	 * @throws IllegalArgumentException if parameter is invalid.
	 */
	public void writeBarCodeGS1DataBar(String gs1Font, String primaryData, String compositeData, int pixelMultiplier, int sepRowHt, int xcut, int ycut, int segPerRow, int row, int col, ParametersEZ parameters)
	{
		validatePosition(row, col);
		
		if (parameters == null)
		{
			throw new IllegalArgumentException("Parameter 'parameters' was null.");
		}
		
		// A null gs1Font reaches equals here and throws NullPointerException rather than
		// IllegalArgumentException.
		if (!gs1Font.equals("GS1TR") && !gs1Font.equals("GS1ST") && !gs1Font.equals("GS1SO") &&
			!gs1Font.equals("GS1LM") && !gs1Font.equals("GS1EX") && !gs1Font.equals("GSONE"))
		{
			throw new IllegalArgumentException("Parameter 'GS1Font' must be GS1TR,GS1ST, GS1SO, GS1LM, GS1EX, GSONE. " +
				"Value given was " + gs1Font);
		}
		
		if (pixelMultiplier < 1 || pixelMultiplier > 5)
		{
			throw new IllegalArgumentException("Parameter 'pixelMultiplier' must be between 1-5. Value given was " + pixelMultiplier);
		}
		
		// Both bounds scale with pixelMultiplier. For pixelMultiplier 3, sepRowHt may be 3 to 6,
		// and xcut and ycut may each be 0 to 2.
		if (sepRowHt < pixelMultiplier || sepRowHt > pixelMultiplier * 2)
		{
			throw new IllegalArgumentException("Parameter 'sepRowHt' must be between 1x pixelMultiplier value and 2x pixelMultiplier value. " +
				"Value given was " + sepRowHt);
		}
		
		if (xcut < 0 || xcut > pixelMultiplier - 1)
		{
			throw new IllegalArgumentException("Parameter 'xcut' must be between 0 and pixelMultiplier value. Value given was " + xcut);
		}
		
		if (ycut < 0 || ycut > pixelMultiplier - 1)
		{
			throw new IllegalArgumentException("Parameter 'ycut' must be between 0 and pixelMultiplier value. Value given was " + ycut);
		}
		
		// Zero passes this check, since it is even and within range.
		if (segPerRow % 2 != 0 || segPerRow < 0 || segPerRow > 22)
		{
			throw new IllegalArgumentException("Parameter 'segPerRow' must be even and no greater than 22. Value given was " + segPerRow);
		}
		
		// GS1EX with composite data needs at least 4 segments per row
		if (gs1Font.equals("GS1EX") && segPerRow < 4 && compositeData != null && compositeData.length() != 0)
		{
			throw new IllegalArgumentException("Parameter 'segPerRow' must be at least 4 for GS1 Expanded Barcode. Value given was " + segPerRow);
		}
		
		if (primaryData == null)
		{
			throw new IllegalArgumentException("Parameter 'primaryData' was null.");
		}
			
		if (gs1Font.equals("GS1EX"))
		{
			if (!matches(primaryData, "^[a-zA-Z0-9\\!\"'%\\&\\*\\+,\\-\\./:;\\<\\=\\>\\?]*$"))
			{
				throw new IllegalArgumentException("Parameter 'primaryData' must contain only alphanumeric characters or certain " +
					"special characters.  Value given was " + primaryData);
			}
		}
		else
		{
			// Fonts other than GS1EX take digits only, up to 13. An empty string passes.
			if (!matches(primaryData, "^[0-9]*$") || primaryData.length() > 13)
			{
				throw new IllegalArgumentException("Parameter 'primaryData' must be numeric and no longer than 13 digits. Value given was " + primaryData);
			}
		}
			
		// A null compositeData skips both the character check and the 120-character limit.
		if (compositeData != null)
		{
			if (compositeData.length() != 0 && !matches(compositeData, "^[a-zA-Z0-9\\!\"'%\\&\\*\\+,\\-\\./:;\\<\\=\\>\\?]*$"))
			{
				throw new IllegalArgumentException("Parameter 'compositeData' must be alphanumeric. Value given was " + compositeData);
			}
			
			// 120 character max combined for data parameters
			if (primaryData.length() + compositeData.length() > 120)
			{
				throw new IllegalArgumentException("Parameters 'compositeData' and 'primaryData' must not exceed 120 characters combined. Combined length was " + (primaryData.length() + compositeData.length()));
			}
		}
		
		byte[] paramBytes = parameterString(parameters, PrintingType.Barcode);
		
		// Note the output order: SEGR is written before XCUT and YCUT, unlike the argument order.
		// For example, "@10,20:GS1EX,PXLM2,SEPH3,SEGR4,XCUT1,YCUT0".
		addToDoc(m_Document, String.format(Locale.US, "@%d,%d:%s,PXLM%d,SEPH%d,SEGR%d,XCUT%d,YCUT%d", row, col,
				gs1Font, pixelMultiplier, sepRowHt, segPerRow, xcut, ycut));
		addToDoc(m_Document, paramBytes);
		
		addToDoc(m_Document, "|" + primaryData);
		// The composite part is joined to the primary data with "*" only when it is non-empty. A
		// null and an empty composite produce the same output.
		if (compositeData != null && !compositeData.equals(""))
		{
			addToDoc(m_Document, "*" + compositeData);
		}
		addToDoc(m_Document, "|");
		
		addToDoc(m_Document, EOL);
	}
	
	/**
	 * Appends a QR code bar code to be printed at the given row, col in the document using default parameters.
	 * @param textString The string to print.
	 * @param errorCorrectionLevel Error correction level: 1 = low, 2 = medium, 3 = quartile, 4 = high
	 * @param mask Mask pattern:  0-7 actual pattern, 8 = automatic pattern, 9 = automatic pattern only in symbols
	 * version 2 and larger
	 * @param flag Include FLAG=1 to specify "any port data flag".
	 * @param row The row position of the bar code.
	 * @param col The column position of the bar code.
	 * @throws IllegalArgumentException if parameter is invalid.
	 */
	public void writeBarCodeQRCode(String textString, int errorCorrectionLevel, int mask, int flag, int row, int col) throws IllegalArgumentException
	{
		// Default QR rendering sends ",XDIM5". Only the horizontal multiplier matters for QR.
		ParametersEZ parameters = new ParametersEZ();
		parameters.setHorizontalMultiplier(5);
		
		writeBarCodeQRCode(textString, errorCorrectionLevel, mask, flag, row, col, parameters);
	}
	
	/**
	 * Appends a QR code bar code to be printed at the given row, col in the document using the parameters provided.
	 * @param textString the string to print.
	 * @param errorCorrectionLevel Error correction level: 1 = low, 2 = medium, 3 = quartile, 4 = high.
	 * @param mask Mask pattern:  0-7 actual pattern, 8 = automatic pattern, 9 = automatic pattern only in symbols
	 * version 2 and larger.
	 * @param flag Include FLAG=1 to specify "any port data flag".
	 * @param row The row position of the bar code.
	 * @param col The column position of the bar code.
	 * @param parameters The parameters that describe how to render the bar code.
	 * @throws IllegalArgumentException if parameter is invalid.
	 */
	public void writeBarCodeQRCode(String textString, int errorCorrectionLevel, int mask, int flag, int row, int col, ParametersEZ parameters)
		throws IllegalArgumentException
	{
		validatePosition(row, col);
		
		if (textString == null)
		{
			throw new IllegalArgumentException("Parameter 'textString' was null.");
		}
		if (parameters == null)
		{
			throw new IllegalArgumentException("Parameter 'parameters' was null.");
		}
		if (errorCorrectionLevel < 1 || errorCorrectionLevel > 4)
		{
			throw new IllegalArgumentException("Parameter 'errorCorrectionLevel' must be between 1 and 4. Value given was " + errorCorrectionLevel + ".");
		}
		if (mask < 0 || mask > 9)
		{
			throw new IllegalArgumentException("Parameter 'mask' must be between 0 and 9. Value given was " + mask + ".");
		}
		
		byte[] paramBytes = parameterString(parameters, PrintingType.BarcodeQR);
		
		// Level and mask are concatenated with no separator, so level 2 with mask 8 gives
		// "SECURITY28". Both must stay single digits for the printer to split them, which the
		// range checks above guarantee.
		addToDoc(m_Document, "@" + row + "," + col + ":" + "QR_BC,SECURITY" + errorCorrectionLevel + mask);
		addToDoc(m_Document, paramBytes);
		
		// Only a flag of exactly 1 adds FLAG. Every other value is silently ignored. The flag is
		// written after the option suffix.
		if (flag == 1)
		{
			addToDoc(m_Document, "," + "FLAG");
		}
		
		addToDoc(m_Document, "|" + textString + "|");
		
		addToDoc(m_Document, EOL);
	}

	/**
	 * Appends an Aztec barcode to be printed at the given row, col in the document using default parameters.
	 * @param text The string to print.
	 * @param errorCorrectionLevel Error correction level:  1 thru 99 percent ECC, 101 thru 104 levels 1 thru 4 ECC, 201 thru 232 levels 1 thru 32 ECC
	 * @param row The row position of the bar code.
	 * @param col The column position of the bar code.
	 * @throws IllegalArgumentException if parameter is invalid.
	 */
	public void writeBarCodeAztec(String text, int errorCorrectionLevel, int row, int col)
	{
		// Default Aztec rendering sends ",XDIM5".
		ParametersEZ parameters = new ParametersEZ();
		parameters.setHorizontalMultiplier(5);
		
		writeBarCodeAztec(text, errorCorrectionLevel, row, col, parameters);
	}
	
	/**
	 * Appends an Aztec barcode to be printed at the given row, col in the document using the parameters provided.
	 * @param text The string to print.
	 * @param errorCorrectionLevel Error correction level:  1 thru 99 percent ECC, 101 thru 104 levels 1 thru 4 ECC, 201 thru 232 levels 1 thru 32 ECC
	 * @param row The row position of the bar code.
	 * @param col The column position of the bar code.
	 * @param parameters The parameters that describe how to render the bar code.
	 * @throws IllegalArgumentException if parameter is invalid.
	 */
	public void writeBarCodeAztec(String text, int errorCorrectionLevel, int row, int col, ParametersEZ parameters)
	{
		validatePosition(row, col);
		
		if (text == null)
		{
			throw new IllegalArgumentException("Parameter 'text' was null.");
		}
		if (parameters == null)
		{
			throw new IllegalArgumentException("Parameter 'parameters' was null.");
		}
		// A value is rejected only when it falls outside all three bands. That means 0, 100, 105
		// to 200, and anything above 232 fail.
		if ((errorCorrectionLevel < 1 || errorCorrectionLevel > 99)
			&& (errorCorrectionLevel < 101 || errorCorrectionLevel > 104)
			&& (errorCorrectionLevel < 201 || errorCorrectionLevel > 232))
		{
			throw new IllegalArgumentException("Parameter 'errorCorrectionLevel' must be between 1-99, 101-104, or 201-232.");
		}
		
		byte[] paramBytes = parameterString(parameters, PrintingType.BarcodeAztec);
		
		// Locale.US keeps the numbers in ASCII digits whatever the device locale is.
		addToDoc(m_Document, String.format(Locale.US, "@%d,%d:AZTEC,SECURITY%d", row, col, errorCorrectionLevel));
		addToDoc(m_Document, paramBytes);
		addToDoc(m_Document, "|" + text + "|");
		
		addToDoc(m_Document, EOL);
	}

	/**
	 * Appends a 2D PDF417 bar code to be printed at the given row, col in the document using default parameters.
	 * @param textString The string to encode in the bar code.
	 * @param row The row position of the bar code.
	 * @param col The column position of the bar code.
	 * @param dataColumns The number of data columns to use.
	 * @param redundancyLevel Redundancy level.
	 * @throws IllegalArgumentException if parameter is invalid.
	 */
	public void writeBarCodePDF417(String textString, int row, int col, int dataColumns, int redundancyLevel) throws IllegalArgumentException
	{
		// Default PDF417 rendering sends ",XDIM2,YDIM10".
		ParametersEZ parameters = new ParametersEZ();
		
		parameters.setHorizontalMultiplier(2);
		parameters.setVerticalMultiplier(10);
		
		writeBarCodePDF417(textString, row, col, dataColumns, redundancyLevel, parameters);
	}
	
	/**
	 * Appends a 2D PDF417 bar code to be printed at the given row, col in the document.
	 * @param textString The string to print.
	 * @param row The row position of the bar code.
	 * @param col The column position of the bar code.
	 * @param dataColumns The number of data columns to use.
	 * @param redundancyLevel The redundancy level to use.
	 * @param parameters The parameters that describe how to render the bar code.
	 * @throws IllegalArgumentException if parameter is invalid.
	 */
	public void writeBarCodePDF417(String textString, int row, int col, int dataColumns, int redundancyLevel, ParametersEZ parameters) throws IllegalArgumentException
	{
		validatePosition(row, col);
	
		if (textString == null)
		{
			throw new IllegalArgumentException("Parameter 'textString' was null.");
		}
		if (dataColumns < 1 || dataColumns > 255)
		{
			throw new IllegalArgumentException("Parameter 'dataColumns' must be a positive integer from 1 to 255, a value of " + dataColumns + " was given.");
		}
		if (redundancyLevel < 1 || redundancyLevel > 8)
		{
			throw new IllegalArgumentException("Parameter 'redundancyLevel' must be an integer from 1 to 8, a value of " + redundancyLevel + " was given.");
		}
		if (parameters == null)
		{
			throw new IllegalArgumentException("Parameter 'parameters' was null.");
		}
		
		byte[] paramBytes = parameterString(parameters, PrintingType.Barcode417);
		
		addToDoc(m_Document, "@" + row + "," + col);
		addToDoc(m_Document, ":PD417,COLUMNS" + dataColumns + ",SECURITY" + redundancyLevel);
		addToDoc(m_Document, paramBytes);
		addToDoc(m_Document, "|");
		addToDoc(m_Document, textString);
		addToDoc(m_Document, "|");
		addToDoc(m_Document, EOL);
	}

	/**
	 * Appends an image to be printed using default parameters.
	 * @param imageName The name of the image in printer memory.
	 * @param row The row position of the image.
	 * @param col The column position of the image.
	 * @throws IllegalArgumentException if parameter is invalid.
	 */
	public void writeImage(String imageName, int row, int col) throws IllegalArgumentException
	{
		writeImage(imageName, row, col, new ParametersEZ());
	}
	
	/**
	 * Appends an image to be printed using the parameters provided.
	 * @param imageName The name of the image in printer memory.
	 * @param row The row position of the image.
	 * @param col The column position of the image.
	 * @param parameters The parameters that describe how to render the image.
	 * @throws IllegalArgumentException if parameter is invalid.
	 */
	public void writeImage(String imageName, int row, int col, ParametersEZ parameters) throws IllegalArgumentException
	{
		validatePosition(row, col);
	
		if (imageName == null)
		{
			throw new IllegalArgumentException("Parameter 'imageName' was null.");
		}
		// An empty name is rejected as well as null, since the printer looks the image up by name.
		if (imageName.length() == 0)
		{
			throw new IllegalArgumentException("Parameter 'imageName' can not be the empty string.");
		}
		if (parameters == null)
		{
			throw new IllegalArgumentException("Parameter 'parameters' was null.");
		}
		
		// Image type allows inverse and HM/VM but never a font.
		byte[] paramBytes = parameterString(parameters, PrintingType.Image);
		
		addToDoc(m_Document, "@" + row + "," + col + ":" + imageName);
		addToDoc(m_Document, paramBytes);
		addToDoc(m_Document, "|");
		addToDoc(m_Document, EOL);
	}
	
	/**
	 * Appends an inverse region command to the document using default parameters.
	 * @param row The row position of the region.
	 * @param col The col position of the region.
	 * @param width The width of the region to invert.
	 * @param height The height of the region to invert.
	 * @throws IllegalArgumentException if parameter is invalid.
	 */
	public void writeInverseRegion(int row, int col, int width, int height) throws IllegalArgumentException
	{
		writeInverseRegion(row, col, width, height, new ParametersEZ());
	}
	
	/**
	 * Appends an inverse region command to the document using the parameters provided.
	 * @param row The row position of the region.
	 * @param col The col position of the region.
	 * @param width The width of the region to invert.
	 * @param height The hight of the region to invert.
	 * @param parameters The parameters that describe how to render the region.
	 * @throws IllegalArgumentException if parameter is invalid.
	 */
	public void writeInverseRegion(int row, int col, int width, int height, ParametersEZ parameters) throws IllegalArgumentException
	{
		validatePosition(row, col);
	
		if (width < 1 || width > 8192)
		{
			throw new IllegalArgumentException("Parameter 'width' must be an integer from 1 to 8192, a value of " + width + " was given.");
		}
		if (height < 1 || height > 8192)
		{
			throw new IllegalArgumentException("Parameter 'height' must be an integer from 1 to 8192, a value of " + height + " was given.");
		}
		
		byte[] paramBytes = parameterString(parameters, PrintingType.Line);
		
		addToDoc(m_Document, "@" + row + "," + col);
		// The region reuses the line layout: width goes in L and height in T. The Line type lets
		// ",I" and HM/VM be appended.
		addToDoc(m_Document, ":INVRS,L" + width + ",T" + height);
		addToDoc(m_Document, paramBytes);
		addToDoc(m_Document, "|");
		addToDoc(m_Document, EOL);
	}
	
	/**
	 * Validates the bounds of a position.
	 * @param row The row position.
	 * @param col The col position.
	 * @throws IllegalArgumentException if row or col are out of bounds.
	 */
	private void validatePosition(int row, int col) throws IllegalArgumentException
	{
		if (row < 0 || row > 8192)
		{
			throw new IllegalArgumentException("Parameter 'row' must be an integer from 0 to 8192, a value of " + row + " was given.");
		}
		if (col < 0 || col > 8192)
		{
			throw new IllegalArgumentException("Parameter 'col' must be an integer from 0 to 8192, a value of " + col + " was given.");
		}
	}
	
	/**
	 * Returns the string containing the escape code parameters for the ParameterEZ object.
	 * @param parameters The ParametersEZ object.
	 * @param printingType The printing task being performed.
	 */
	private byte[] parameterString(ParametersEZ parameters, PrintingType printingType)
	{
		ByteArrayOutputStream stream = new ByteArrayOutputStream(128);
		
		// gen text
		if (printingType == PrintingType.General)
		{
			// An empty font name falls back to the document default. Either way the font comes
			// first with no leading comma, because the caller writes it straight after the colon.
			if (parameters.getFont().equals(""))
			{
				addToDoc(stream, getDefaultFont());
			}
			else
			{
				addToDoc(stream, parameters.getFont());
			}
		}
		
		// inverse
		if ((printingType == PrintingType.General || printingType == PrintingType.Line || printingType == PrintingType.Image)
			&& parameters.getIsInverse())
		{
			addToDoc(stream, ",I");
		}

		// rotate
		if (parameters.getRotate() == ParametersEZ.Rotation.Rotate_90)
		{
			addToDoc(stream, ",ROT90");
		}
		else if (parameters.getRotate() == ParametersEZ.Rotation.Rotate_180)
		{
			addToDoc(stream, ",ROT180");
		}
		else if (parameters.getRotate() == ParametersEZ.Rotation.Rotate_270)
		{
			addToDoc(stream, ",ROT270");
		}
				
		// alignment
		if (parameters.getAlignment() == ParametersEZ.Alignment.Center)
		{
			addToDoc(stream, ",CENTER");
		}
		else if (parameters.getAlignment() == ParametersEZ.Alignment.Right)
		{
			addToDoc(stream, ",RIGHT");
		}
		
		// multipliers
		if (printingType == PrintingType.General || printingType == PrintingType.Line || printingType == PrintingType.Image)
		{
			// HM and VM are left out when they equal 1, so default parameters add nothing for
			// text, lines and images.
			if (parameters.getHorizontalMultiplier() != 1)
			{
				addToDoc(stream, ",HM" + parameters.getHorizontalMultiplier());
			}
			if (parameters.getVerticalMultiplier() != 1)
			{
				addToDoc(stream, ",VM" + parameters.getVerticalMultiplier());
			}
		}
		else if (printingType == PrintingType.Barcode)
		{
			// Bar codes express the multipliers as module width W and height H. These are also
			// omitted when they equal 1.
			if(parameters.getHorizontalMultiplier() != 1)
			{
				addToDoc(stream, ",W"  + parameters.getHorizontalMultiplier());
			}
			if(parameters.getVerticalMultiplier() != 1)
			{
				addToDoc(stream, ",H"  + parameters.getVerticalMultiplier());
			}
			
		}
		else if (printingType == PrintingType.BarcodeQR || printingType == PrintingType.BarcodeAztec)
		{
			// QR and Aztec always send XDIM, even at 1, and ignore the vertical multiplier.
			addToDoc(stream, ",XDIM" + parameters.getHorizontalMultiplier());
		}
		else if (printingType == PrintingType.Barcode417)
		{
			// PDF417 always sends both XDIM and YDIM.
			addToDoc(stream, ",XDIM" + parameters.getHorizontalMultiplier());
			addToDoc(stream, ",YDIM" + parameters.getVerticalMultiplier());
		}
		
		return stream.toByteArray();
	}
	
	/**
	 * Builds the final job: one print header, then every appended command, then the closing brace.
	 * Header options appear in a fixed order: backup, Q-mark stop, quantity, rotation, stop. For
	 * example, backup 100, Gap stop at 50 dot lines and 3 unoptimized copies give
	 * "{PRINT,BACK100,QSTOPG50,QUANTITYNOPT3:" after the ESC prefix. The accumulated document is
	 * copied, not consumed, so calling this twice yields the same bytes.
	 */
	@Override
	public byte[] getDocumentData()
	{
		ByteArrayOutputStream stream = new ByteArrayOutputStream();
		
		String options = "";
		
		int backupLen = getInitialPaperBackup();
		if(backupLen > 0)
		{
			options = ",BACK" + getInitialPaperBackup();
		}

		// Default adds nothing, so the printer keeps its own setting. The dot-line count is only
		// sent for Front, Back and Gap; None sends a bare QSTOPN.
		if(getQMarkStop() == QStop.Front)
		{
			options += ",QSTOPF" + getQMarkDotLines();
		}
		else if(getQMarkStop() == QStop.Back)
		{
			options += ",QSTOPB" + getQMarkDotLines();
		}
		else if(getQMarkStop() == QStop.Gap)
		{
			options += ",QSTOPG" + getQMarkDotLines();
		}
		else if(getQMarkStop() == QStop.None)
		{
			options += ",QSTOPN";
		}
		
		// A quantity of 1 emits no quantity option at all, whatever the optimize flag says.
		// Optimized copies use QUANTITY; otherwise QUANTITYNOPT is sent.
		if(getPrintQuantity() != 1 && getPrintQuantityOptimized())
		{
			options += ",QUANTITY" + getPrintQuantity();
		}
		else if(getPrintQuantity() != 1 && !getPrintQuantityOptimized())
		{
			options += ",QUANTITYNOPT" + getPrintQuantity();
		}
		
		// Landscape mode rotates the whole job. This is separate from any per-command ROT option
		// written by parameterString.
		if(getIsLandscapeMode())
		{
			options += ",ROT270";
		}
			
		// A page length of 0 means no STOP option.
		if(getPageLength() != 0)
		{
			options += ",STOP" + getPageLength();
		}
		
		// Lines inside the job are ended by EOL, but the header and closing brace are always
		// terminated with CR LF.
		addToDoc(stream, ESC + "EZ{PRINT" + options + ":\r\n");
		addToDoc(stream, m_Document.toByteArray());
		addToDoc(stream, "}\r\n");
		
		return stream.toByteArray();
	}
}
