package com.obrovio.data;

/**
 * Uso del desfase con la hora del servidor: al escribir fechas (useDatetimeOffset) y al leerlas
 * (useDatetimeOffsetGet).
 */
public class Configuration {

    /**
     * These are process-wide static flags, both off until set. Nothing here stores them across
     * restarts.
     */
    private static boolean mUseDatetimeOffset = false;
    private static boolean mUseDatetimeOffsetGet = false;

    public static boolean isUseDatetimeOffset() {
        return mUseDatetimeOffset;
    }

    public static void setUseDatetimeOffset(boolean useDatetimeOffset) {
        mUseDatetimeOffset = useDatetimeOffset;
    }

    public static boolean isUseDatetimeOffsetGet() {
        return mUseDatetimeOffsetGet;
    }

    public static void setUseDatetimeOffsetGet(boolean useDatetimeOffsetGet) {
        mUseDatetimeOffsetGet = useDatetimeOffsetGet;
    }
}
