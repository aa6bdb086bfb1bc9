package com.obrovio.webservice;

/**
 * Connection settings read by every WebService when it is created.
 */
public class Configuration {

    private static int sConnectionTimeout = 60000;
    private static int sReadTimeout = 60000;
    private static boolean sTrustAllCerts = false;

    public static int getConnectionTimeout() {
        return sConnectionTimeout;
    }

    public static void setConnectionTimeout(int connectionTimeout) {
        sConnectionTimeout = connectionTimeout;
    }

    public static int getReadTimeout() {
        return sReadTimeout;
    }

    public static void setReadTimeout(int readTimeout) {
        sReadTimeout = readTimeout;
    }

    public static boolean isTrustAllCerts() {
        return sTrustAllCerts;
    }

    public static void setTrustAllCerts(boolean trustAllCerts) {
        sTrustAllCerts = trustAllCerts;
    }
}
