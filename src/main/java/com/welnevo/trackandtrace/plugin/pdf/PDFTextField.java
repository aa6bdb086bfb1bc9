package com.welnevo.trackandtrace.plugin.pdf;

/**
 * Text value by form field id; an unset value stays null.
 */
public class PDFTextField {
    String id;
    String value;

    public String getId() {
        return id;
    }

    public String getValue() {
        return value;
    }
}
