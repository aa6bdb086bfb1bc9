package com.obrovio.utils;

import android.util.Base64;

public class Base64Helper {

    /**
     * True when the text decodes as Base64 (line breaks and padding as android.util.Base64 takes
     * them).
     */
    public static boolean isBase64Encoded(String text) {
        try {
            Base64.decode(text, Base64.DEFAULT);
            return true;
        } catch (IllegalArgumentException e) {
            return false;
        }
    }
}
