package com.obrovio.utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class DateTime {

    /** The app's date-time format. */
    private static final String AMPLUS_DATE_TIME_PATTERN = "dd/MM/yyyy HH:mm:ss";

    public static String getAMPlusDateTime() {
        return new SimpleDateFormat(AMPLUS_DATE_TIME_PATTERN).format(new Date());
    }

    /**
     * Rewrites a date-time from one pattern into another; a value that does not parse is returned
     * as it is.
     */
    public static String convertDateTime(String value, String fromPattern, String toPattern) {
        try {
            Date date = new SimpleDateFormat(fromPattern).parse(value);
            return new SimpleDateFormat(toPattern).format(date);
        } catch (ParseException e) {
            return value;
        }
    }
}
