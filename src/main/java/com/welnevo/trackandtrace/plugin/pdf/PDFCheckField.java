package com.welnevo.trackandtrace.plugin.pdf;

/**
 * Check box state by form field id; checked stays false when never set.
 */
public class PDFCheckField {
    String id;
    boolean checked;

    public String getId() {
        return id;
    }

    public boolean isChecked() {
        return checked;
    }
}
