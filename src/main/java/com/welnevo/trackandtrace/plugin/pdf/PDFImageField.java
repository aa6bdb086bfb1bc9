package com.welnevo.trackandtrace.plugin.pdf;

/**
 * An unset page stays 0, which is no valid 1-based page.
 */
public class PDFImageField {
    String path;
    /** x, y, width, height in PDF points */
    float[] rect;
    /** 1-based page number */
    int page;

    public String getPath() {
        return path;
    }

    public float[] getRect() {
        return rect;
    }

    public int getPage() {
        return page;
    }
}
