package com.obrovio.utils;

import java.util.regex.Pattern;

public class Regex {

    /**
     * True when the whole input matches the pattern; a null input never matches.
     */
    public static boolean validate(String pattern, String input) {
        if (input == null)
            return false;
        return Pattern.compile(pattern).matcher(input).matches();
    }
}
