/*
 * Groups the text, check and image field arrays for a PDF. All three arrays are passed in together
 * through the constructor, then read or replaced one at a time through getters and setters. The
 * arrays are stored by reference, so any change a caller makes to an array it passed in is seen
 * here.
 */
package com.welnevo.trackandtrace.plugin.pdf;

public class PDFFields {
    PDFTextField[] textfield;
    PDFCheckField[] checkfield;
    PDFImageField[] imagefield;

    public PDFFields(PDFTextField[] textfields, PDFCheckField[] checkfields, PDFImageField[] imagefields){
        this.textfield = textfields;
        this.checkfield = checkfields;
        this.imagefield = imagefields;
    }

    public PDFTextField[] getTextfield() {
        return textfield;
    }

    public void setTextfield(PDFTextField[] textfield) {
        this.textfield = textfield;
    }

    public PDFCheckField[] getCheckfield() {
        return checkfield;
    }

    public void setCheckfield(PDFCheckField[] checkfield) {
        this.checkfield = checkfield;
    }

    public PDFImageField[] getImagefield() {
        return imagefield;
    }

    public void setImagefield(PDFImageField[] imagefield) {
        this.imagefield = imagefield;
    }
}
