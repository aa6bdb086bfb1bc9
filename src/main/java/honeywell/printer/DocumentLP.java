package honeywell.printer;

import android.graphics.Bitmap;

import java.io.ByteArrayOutputStream;

public class DocumentLP extends Document {

    /*
     * ===== Fields ======================================================================================================================================
     */

    private int m_LineSpacing = 0;
    private int m_FormLength = 0;
    private CharacterSet m_CharacterRemap = CharacterSet.USA;


    /*
     * ===== Properties ==================================================================================================================================
     */

    /**
     * Returns the maximum number of text lines allowed on a page.
     *
     * @return 0 to 255
     */
    public int getPageLength() {
        return m_FormLength;
    }

    /**
     * Sets the maximum number of text lines allowed on a page.
     *
     * @param textLines 0 to 255
     * @throws IllegalArgumentException If 'textLines' is less than 0 or more than 255
     */
    public void setPageLength(int textLines) throws IllegalArgumentException {
        if (textLines < 0 || textLines > 255) {
            throw new IllegalArgumentException("Parameter 'textLines' must be from 0 to 255, a value of " + textLines + " was given.");
        }
        // Only stored. It is sent in the header by getDocumentData, and 0 means no page-length
        // command is sent.
        m_FormLength = textLines;
    }

    /**
     * Returns the current vertical line spacing (# of dot rows).
     *
     * @return The current vertical line spacing
     */
    public int getLineSpacing() {
        return m_LineSpacing;
    }

    /**
     * Sets the current vertical line spacing (# of dot rows).
     *
     * @param dotLines Number of dot rows
     * @throws IllegalArgumentException If 'dotLines' is less than 0 or greater than 255
     */
    public void setLineSpacing(int dotLines) throws IllegalArgumentException {
        if (dotLines < 0 || dotLines > 255) {
            throw new IllegalArgumentException("Parameter 'dotLines' must be from 0 to 255, a value of " + dotLines + " was given.");
        }

        // The command is written into the body at this point, so only text added afterwards uses
        // the new spacing. The stored value is also repeated in the header by getDocumentData.
        m_LineSpacing = dotLines;
        addToDoc(m_Document, ESC + "A");
        // The range check above guarantees the value fits in this single byte.
        addToDoc(m_Document, (byte) m_LineSpacing);
    }

    /**
     * Returns the current character remap set.
     *
     * @return The current character remap set
     */
    public CharacterSet getCharacterRemap() {
        return m_CharacterRemap;
    }

    /**
     * Sets the current character remap set
     *
     * @param characterSet One of the DocumentLP.CharacterSet values
     * @throws IllegalArgumentException characterSet was null
     */
    public void setCharacterRemap(CharacterSet characterSet) throws IllegalArgumentException {
        if (characterSet == null) {
            throw new IllegalArgumentException("Parameter 'characterSet' cannot be null.");
        }
        // Only stored and sent in the header. USA, the default, sends nothing.
        m_CharacterRemap = characterSet;
    }


    /*
     * ===== Constructor =================================================================================================================================
     */

    public DocumentLP(String defaultFont) throws IllegalArgumentException {
        // Set before setDefaultFont so the value is already in place when the default font is
        // applied.
        m_FontNameLength = 1;
        setDefaultFont(defaultFont);
    }


    /*
     * ===== Text printing methods =======================================================================================================================
     */

    /**
     * Adds a line of text to the document.
     *
     * @param textString Text to be added.
     * @throws IllegalArgumentException      if 'textString' is null.
     * @throws UnsupportedEncodingException  If code page in textStrings encoding is invalid.
     */
    public void writeText(String textString) throws Exception {
        writeText(textString, new ParametersLP());
    }

    /**
     * Adds a line of text to the document.
     *
     * @param textString Text to be added.
     * @param textParams ParametersLP object that specifies appearance/parameters of text.
     * @throws IllegalArgumentException      if 'textString' or 'parameters' are null.
     * @throws UnsupportedEncodingException  If code page in textStrings encoding is invalid.
     */
    public void writeText(String textString, ParametersLP textParams) throws Exception {
        if (textString == null) {
            throw new IllegalArgumentException("Parameter 'textString' was null.");
        }
        if (textParams == null) {
            throw new IllegalArgumentException("Parameter 'parameters' was null.");
        }

        byte[] beforeString = parameterString(textParams, PrintingType.General);
        byte[] afterString = parameterEndString(textParams, PrintingType.General);

        byte[] byteArray;
        // An empty encoding name selects decodeAsExtendedASCII. Any other name goes to
        // String.getBytes, which throws UnsupportedEncodingException for an unknown charset.
        if (textParams.getTextEncoding().length() != 0) {
            byteArray = textString.getBytes(textParams.getTextEncoding());
        } else {
            byteArray = decodeAsExtendedASCII(textString);
        }

        // Bytes are converted before anything is written, so an encoding failure leaves the
        // document unchanged. The end string undoes inverse and size so the next line starts
        // plain.
        addToDoc(m_Document, beforeString);
        addToDoc(m_Document, byteArray);
        addToDoc(m_Document, afterString);
        addToDoc(m_Document, EOL);
    }

    /**
     * Adds partial text to the document (adds set of characters to the current text line in the document without starting a new line).
     *
     * @param textString String of characters.
     * @throws IllegalArgumentException      if 'textString' is null.
     * @throws UnsupportedEncodingException  If code page in textStrings encoding is invalid.
     */
    public void writeTextPartial(String textString) throws Exception {
        writeTextPartial(textString, new ParametersLP());
    }

    /**
     * Adds partial text to the document (adds set of characters to the current text line in the document without starting a new line).
     *
     * @param textString Text to be added.
     * @param textParams ParametersLP object that specifies appearance/parameters of text.
     *
     * @throws IllegalArgumentException      if 'textString' or 'parameters' are null.
     * @throws UnsupportedEncodingException  If code page in textStrings encoding is invalid.
     */
    public void writeTextPartial(String textString, ParametersLP textParams) throws Exception {
        if (textString == null) {
            throw new IllegalArgumentException("Parameter 'textString' was null.");
        }
        if (textParams == null) {
            throw new IllegalArgumentException("Parameter 'parameters' was null.");
        }

        byte[] beforeString = parameterString(textParams, PrintingType.General);
        byte[] afterString = parameterEndString(textParams, PrintingType.General);

        // The text is converted before the prefix is written, so an encoding failure leaves the
        // document unchanged.
        byte[] byteArray;
        if (textParams.getTextEncoding().length() != 0) {
            byteArray = textString.getBytes(textParams.getTextEncoding());
        } else {
            byteArray = decodeAsExtendedASCII(textString);
        }
        addToDoc(m_Document, beforeString);
        addToDoc(m_Document, byteArray);
        addToDoc(m_Document, afterString);
    }


    /*
     * ===== Graphic printing methods ====================================================================================================================
     */

    /**
     * Adds an entire image to the document.
     *
     * @param imageObject    Bitmap image object
     * @param printHeadWidth Width of the printhead in dots, must be 1 or greater
     * @throws IllegalArgumentException if 'imageObject' isn't specified, or printHeadWidth is less than 1
     */
    public void writeImage(Bitmap imageObject, int printHeadWidth) throws IllegalArgumentException {
        // A threshold of 128 splits the 0-255 range in half.
        writeImage(imageObject, printHeadWidth, 128);
    }

    /**
     * Adds an entire image to the document.
     *
     * @param imageObject        Bitmap image object
     * @param printHeadWidth     Width of the printhead in dots, must be 1 or greater
     * @param darknessThreshold  Pixel darkness threshold 0 - 255. Pixels below this value print
     * @throws IllegalArgumentException if 'imageObject' isn't specified, or printHeadWidth is less than 1
     */
    public void writeImage(Bitmap imageObject, int printHeadWidth, int darknessThreshold) throws IllegalArgumentException {
        if (imageObject == null) {
            throw new IllegalArgumentException("Parameter 'imageObject' was null.");
        }
        if (printHeadWidth < 1) {
            throw new IllegalArgumentException("Parameter 'printHeadWidth' must be greater than 0.");
        }
        if (darknessThreshold < 0 || darknessThreshold > 255) {
            throw new IllegalArgumentException("Parameter 'darknessThreshold' was invalid.  Value must be between 0 - 255.");
        }

        int height = imageObject.getHeight();
        int width = imageObject.getWidth();
        // One row holds 8 pixels per byte, rounded up to the printhead width: 384 dots gives 48
        // bytes and 385 gives 49. Bytes past the image width are never written and stay zero, so
        // every row sent is the full printhead width.
        byte[] graphicLine = new byte[(printHeadWidth + 7) >> 3];
        int blankLineCount = 0;

        int[] pixelArray = new int[width * height];
        imageObject.getPixels(pixelArray, 0, width, 0, 0, width, height);

        // The whole image is one block that opens with ESC "B" and closes with ESC "E". Rows and
        // blank-row counts go between them.
        addToDoc(m_Document, ESC + "B");
        for (int i = 0; i < height; i++) {
            boolean isBlankLine = true;
            for (int j = 0; j < width; j += 8) {
                int pixelOffset = (i * width) + j;
                // Image columns at or past the printhead width are dropped rather than wrapped.
                if (j >= printHeadWidth) break;

                int currentPixel;
                byte currByte = 0;
                if (j < width) {
                    currentPixel = pixelArray[pixelOffset];
                } else {
                    currentPixel = 0xFFFFFF;
                }
                // A pixel prints only if its alpha is above the threshold and its R+G+B sum is
                // below three times the threshold. With threshold 128, opaque 0xFF404040 has a sum
                // of 192, below 384, so it prints. Transparent pixels and the 0xFFFFFF fill, whose
                // alpha is 0, never print.
                if (
                        ((currentPixel >> 24) & 0xFF) > darknessThreshold &&
                        (((currentPixel & 0xFF) + ((currentPixel >> 8) & 0xFF) + ((currentPixel >> 16) & 0xFF))
                                < (darknessThreshold * 3))
                ) {
                    // The leftmost pixel of each group of 8 goes in the most significant bit.
                    currByte |= 0x80;
                }

                if (j + 1 < width) {
                    currentPixel = pixelArray[pixelOffset + 1];
                } else {
                    currentPixel = 0xFFFFFF;
                }
                if (
                        ((currentPixel >> 24) & 0xFF) > darknessThreshold &&
                        (((currentPixel & 0xFF) + ((currentPixel >> 8) & 0xFF) + ((currentPixel >> 16) & 0xFF))
                                < (darknessThreshold * 3))
                ) {
                    currByte |= 0x40;
                }

                if (j + 2 < width) {
                    currentPixel = pixelArray[pixelOffset + 2];
                } else {
                    currentPixel = 0xFFFFFF;
                }
                if (
                        ((currentPixel >> 24) & 0xFF) > darknessThreshold &&
                        (((currentPixel & 0xFF) + ((currentPixel >> 8) & 0xFF) + ((currentPixel >> 16) & 0xFF))
                                < (darknessThreshold * 3))
                ) {
                    currByte |= 0x20;
                }

                if (j + 3 < width) {
                    currentPixel = pixelArray[pixelOffset + 3];
                } else {
                    currentPixel = 0xFFFFFF;
                }
                if (
                        ((currentPixel >> 24) & 0xFF) > darknessThreshold &&
                        (((currentPixel & 0xFF) + ((currentPixel >> 8) & 0xFF) + ((currentPixel >> 16) & 0xFF))
                                < (darknessThreshold * 3))
                ) {
                    currByte |= 0x10;
                }

                if (j + 4 < width) {
                    currentPixel = pixelArray[pixelOffset + 4];
                } else {
                    currentPixel = 0xFFFFFF;
                }
                if (
                        ((currentPixel >> 24) & 0xFF) > darknessThreshold &&
                        (((currentPixel & 0xFF) + ((currentPixel >> 8) & 0xFF) + ((currentPixel >> 16) & 0xFF))
                                < (darknessThreshold * 3))
                ) {
                    currByte |= 0x08;
                }

                if (j + 5 < width) {
                    currentPixel = pixelArray[pixelOffset + 5];
                } else {
                    currentPixel = 0xFFFFFF;
                }
                if (
                        ((currentPixel >> 24) & 0xFF) > darknessThreshold &&
                        (((currentPixel & 0xFF) + ((currentPixel >> 8) & 0xFF) + ((currentPixel >> 16) & 0xFF))
                                < (darknessThreshold * 3))
                ) {
                    currByte |= 0x04;
                }

                if (j + 6 < width) {
                    currentPixel = pixelArray[pixelOffset + 6];
                } else {
                    currentPixel = 0xFFFFFF;
                }
                if (
                        ((currentPixel >> 24) & 0xFF) > darknessThreshold &&
                        (((currentPixel & 0xFF) + ((currentPixel >> 8) & 0xFF) + ((currentPixel >> 16) & 0xFF))
                                < (darknessThreshold * 3))
                ) {
                    currByte |= 0x02;
                }

                if (j + 7 < width) {
                    currentPixel = pixelArray[pixelOffset + 7];
                } else {
                    currentPixel = 0xFFFFFF;
                }
                if (
                        ((currentPixel >> 24) & 0xFF) > darknessThreshold &&
                        (((currentPixel & 0xFF) + ((currentPixel >> 8) & 0xFF) + ((currentPixel >> 16) & 0xFF))
                                < (darknessThreshold * 3))
                ) {
                    currByte |= 0x01;
                }

                graphicLine[j >> 3] = currByte;
                isBlankLine &= (currByte == 0);
            }

            // Write bytes
            if (!isBlankLine) {
                // A pending run of blank rows is sent as "A" plus its count before the next
                // printed row.
                if (blankLineCount > 0) {
                    addToDoc(m_Document, "A");
                    addToDoc(m_Document, (byte) blankLineCount);
                    blankLineCount = 0;
                }
                addToDoc(m_Document, compressGraphicLine(graphicLine));
            } else {
                // Blank lines are accumulated and flushed in runs of at most 255
                byte bytes = (byte) ++blankLineCount;
                if (bytes == (byte) 0xFF) {
                    addToDoc(m_Document, "A");
                    addToDoc(m_Document, bytes);
                    blankLineCount = 0;
                } else {
                    blankLineCount = bytes & 0xFF;
                }
            }
        }

        // Trailing blank rows are flushed before the graphics block is closed.
        if (blankLineCount > 0) {
            addToDoc(m_Document, "A");
            addToDoc(m_Document, (byte) blankLineCount);
        }

        addToDoc(m_Document, ESC + "E");
    }

    /**
     * Writes a PDF into the document.
     * Generates an image from each page in the PDF and adds them as images
     *
     * @param filepath       Path of the PDF file
     * @param printHeadWidth Width of the printhead in dots, must be 1 or greater
     * @throws IllegalArgumentException      if printHeadWidth is less than 1
     */
    public void writePDF(String filepath, int printHeadWidth) throws Exception {
        MuPDFCore document = new MuPDFCore(filepath);
        int totalPages = document.countPages();

        for(int i = 0; i < totalPages; i++) {
            float pageWidth = document.getPageSize(i).x;
            float pageHeight = document.getPageSize(i).y;
            // Scales each page so its width matches the printhead. A 612x792 page at 384 dots
            // becomes 384x496, since the cast truncates 496.9.
            float scale = printHeadWidth / pageWidth;

            int bitmapWidth = (int)(pageWidth * scale);
            int bitmapHeight = (int)(pageHeight * scale);

            Bitmap b = Bitmap.createBitmap(bitmapWidth, bitmapHeight, Bitmap.Config.ARGB_8888);
            document.drawPage(b, i, bitmapWidth, bitmapHeight, 0, 0, bitmapWidth, bitmapHeight, document.new Cookie());
            // Each page becomes its own graphics block, using the default threshold of 128.
            writeImage(b, printHeadWidth);
            b.recycle();
        }
    }

    /**
     * Encodes one row as "G" followed by value/run-length byte pairs. {00,00,00,FF} becomes G 00
     * 03 FF 01, which is 5 bytes.
     */
    private byte[] compressGraphicLine(byte[] inputArray) {
        byte currByte;
        ByteArrayOutputStream output = new ByteArrayOutputStream(128);
        addToDoc(output, "G");
        int reps = 0;
        byte prevByte = 0;

        // Single byte repeat compression
        for(int i = 0; i < inputArray.length; i++) {
            if(reps == 0) {
                currByte = inputArray[i];
                prevByte = currByte;
                addToDoc(output, currByte);
            }
            else if(reps >= 0xFF || prevByte != inputArray[i]) {
                addToDoc(output, (byte) reps);
                currByte = inputArray[i];
                prevByte = currByte;
                addToDoc(output, currByte);
                reps = 1;
                continue;
            }
            reps++;
        }
        // Closes the last run. Because the input is never empty here, a run is always open at this
        // point.
        if(reps > 0) {
            addToDoc(output, (byte) reps);
        }

        // Fall back to uncompressed data when compression does not help
        if(output.size() > inputArray.length + 1) {
            output.reset();
            addToDoc(output, "U");
            for(int i = 0; i < inputArray.length; i++) {
                addToDoc(output, inputArray[i]);
            }
        }

        return output.toByteArray();
    }


    /*
     * ===== Control-related methods =====================================================================================================================
     */

    /**
     * Advances to the next page.  This is the same as a form-feed.
     */
    public void advanceToNextPage() {
        // Form feed.
        addToDoc(m_Document, (byte)0x0C);
    }

    /**
     * Advances form to a queue mark.
     *
     * @param additionalRows Rows to advance the form, in addition to the current queue mark location. 0-65535
     * @throws IllegalArgumentException Parameter 'additionalRows' is less than 0 or greater than 65535
     */
    public void advanceToQueueMark(int additionalRows) {
        if(additionalRows < 0 || additionalRows > 65535) {
            throw new IllegalArgumentException("Parameter 'additionalRows' must be an integer from 0 to 65535, a value of " + additionalRows + " was given.");
        }

        // The row count is sent high byte first: 300 is sent as 0x01 then 0x2C.
        addToDoc(m_Document, ESC + "Q" +
                ((char) (0xFF & (additionalRows >> 8))) +
                ((char) (0xFF & additionalRows)));
    }


    /*
     * ===== Printhead parameter strings =================================================================================================================
     */

    private byte[] parameterString(ParametersLP parameters, PrintingType printType) {
        ByteArrayOutputStream strBuffer = new ByteArrayOutputStream(128);

        if (printType == PrintingType.General) {
            // The font is only selected for General printing. An empty font name means the
            // document's default font.
            if ((parameters.getFont()).equals("")) {
                addToDoc(strBuffer, ESC + "w" + getDefaultFont());
            } else {
                addToDoc(strBuffer, ESC + "w" + parameters.getFont());
            }
        }

        if (parameters.getIsInverse()) {
            addToDoc(strBuffer, ESC + "I1");
        }

        // Only a multiplier of exactly 2 has an effect. The mode byte is 0x20 for double width,
        // 0x10 for double height, and 0x30 for both.
        if (parameters.getHorizontalMultiplier() == 2 || parameters.getVerticalMultiplier() == 2) {
            char mode = 0;
            mode |= (parameters.getHorizontalMultiplier() == 2 ? (char) 0x20 : (char) 0x00);
            mode |= (parameters.getVerticalMultiplier() == 2 ? (char) 0x10 : (char) 0x00);
            addToDoc(strBuffer, ESC + "!" + mode);
        }

        return strBuffer.toByteArray();
    }

    private byte[] parameterEndString(ParametersLP parameters, PrintingType printType) {
        ByteArrayOutputStream strBuffer = new ByteArrayOutputStream(128);

        // This mirrors parameterString, resetting inverse and size but leaving the font as
        // selected.
        if (parameters.getIsInverse()) {
            addToDoc(strBuffer, ESC + "I0");
        }

        if (parameters.getHorizontalMultiplier() == 2 || parameters.getVerticalMultiplier() == 2) {
            // Mode byte 0 returns to normal width and height.
            addToDoc(strBuffer, ESC + "!\0");
        }

        return strBuffer.toByteArray();
    }


    /*
     * ===== Document wrapping methods ===================================================================================================================
     */

    @Override
    public byte[] getDocumentData() {
        ByteArrayOutputStream documentBuffer = new ByteArrayOutputStream();
        String printerSettings = "";
        String endHex = "";

        // Zero page length sends nothing. Otherwise the default font is selected just ahead of the
        // page-length byte.
        if (getPageLength() != 0) {
            char pageLength = (char) getPageLength();
            printerSettings = ESC + "w" + getDefaultFont() + ESC + "C" + pageLength;
        }

        if (getLineSpacing() != 0) {
            char lineSpacing = (char) getLineSpacing();
            printerSettings = printerSettings + ESC + "A" + lineSpacing;
        }

        if (getCharacterRemap() != CharacterSet.USA) {
            // Sends the offset from USA, so France (0x31) sends 1 and Spain (0x37) sends 7.
            char characterSet = (char) (getCharacterRemap().value() - 0x30);
            printerSettings = printerSettings + ESC + "R" + characterSet;
        }

        if (getIsLandscapeMode()) {
            printerSettings = printerSettings + ESC + "L";
            // In landscape, ESC "³" goes before the final ESC "@" at the end of the document.
            endHex += ESC + "³";
        }
        endHex += ESC + "@";

        // The fixed header always comes first, followed by the optional settings, then the body,
        // then the end sequence.
        printerSettings = ESC + "EZ" + "{}" + "{LP}" + printerSettings;

        addToDoc(documentBuffer, printerSettings);
        addToDoc(documentBuffer, m_Document.toByteArray());
        addToDoc(documentBuffer, endHex);

        return documentBuffer.toByteArray();
    }


    /*
     * ===== Type definitions ============================================================================================================================
     */

    /**
     * Enumeration of supported codepages
     */
    public enum CharacterSet {
        /**
         * The values run from '0' to '7'. getDocumentData sends each value minus '0', so the order
         * and spacing of these codes must be kept.
         */
        USA((char) 0x30, "USA"),
        France((char) 0x31, "France"),
        Germany((char) 0x32, "Germany"),
        UK((char) 0x33, "UK"),
        Denmark((char) 0x34, "Denmark"),
        Sweden((char) 0x35, "Sweden"),
        Italy((char) 0x36, "Italy"),
        Spain((char) 0x37, "Spain");


        /*
         * ===== Enum instance management ================================================================================================================
         */

        private final char m_Value;
        private final String m_Name;

        private CharacterSet(char value, String name) {
            m_Value = value;
            m_Name = name;
        }


        /*
         * ===== Enum properties =========================================================================================================================
         */

        /**
         * Returns the (char) value of the character set.
         *
         * @return The (char) value of the character set
         */
        public char value() {
            return m_Value;
        }

        /**
         * Returns the name of the character set.
         *
         * @return The name of the character set
         */
        public String named() {
            return m_Name;
        }
    }
}
