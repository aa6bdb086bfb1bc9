/*
 * Carries app-wide settings that are supplied together through one constructor and then read or
 * changed through plain getters and setters. Two inner classes group related values: Fleet bundles
 * a DevConfig mode with two integers, and ConnectionParams holds connection defaults. Both are
 * non-static inner classes, so creating one needs an enclosing AppSettings instance, as in
 * settings.new Fleet(...).
 */
package com.obrovio.core.globals;

import com.obrovio.data.services.sgf.DevConfig;

public class AppSettings {

    /**
     * The fields are package-private, so classes in com.obrovio.core.globals can read and write
     * them without the accessors.
     */
    String directoryName;
    boolean dbEncrypted;
    int orientation;
    String appCode;
    String pushSenderId;
    /**
     * Stored and returned as the same array, so element changes a caller makes show up here and in
     * every later getter result.
     */
    String[] nonDeleteEntities;
    String defaultClient;
    boolean useDatetimeOffset;
    boolean useDatetimeOffsetGet;
    int uiVersion;
    long defaultLanguageId;
    boolean withAntiFilter;
    /**
     * Held by reference. As an inner-class instance, each keeps a link to the AppSettings that
     * created it, which need not be this one.
     */
    Fleet fleet;
    ConnectionParams connectionParams;
    boolean camScanner;
    boolean inDataDir;
    int minWebViewVersion;

    /**
     * Every field comes straight from its parameter. Reference arguments such as the array, fleet
     * and connection params are kept as given, and null is accepted for any of them.
     */
    public AppSettings(String directoryName, boolean dbEncrypted, int orientation, String appCode, String pushSenderId, String[] nonDeleteEntities, String defaultClient, boolean useDatetimeOffset, boolean useDatetimeOffsetGet, int uiVersion, long defaultLanguageId, boolean withAntiFilter, Fleet fleet, ConnectionParams connectionParams, boolean camScanner, boolean inDataDir, int minWebViewVersion) {
        this.directoryName = directoryName;
        this.dbEncrypted = dbEncrypted;
        this.orientation = orientation;
        this.appCode = appCode;
        this.pushSenderId = pushSenderId;
        this.nonDeleteEntities = nonDeleteEntities;
        this.defaultClient = defaultClient;
        this.useDatetimeOffset = useDatetimeOffset;
        this.useDatetimeOffsetGet = useDatetimeOffsetGet;
        this.uiVersion = uiVersion;
        this.defaultLanguageId = defaultLanguageId;
        this.withAntiFilter = withAntiFilter;
        this.fleet = fleet;
        this.connectionParams = connectionParams;
        this.camScanner = camScanner;
        this.inDataDir = inDataDir;
        this.minWebViewVersion = minWebViewVersion;
    }

    public String getDirectoryName() {
        return directoryName;
    }

    public void setDirectoryName(String directoryName) {
        this.directoryName = directoryName;
    }

    public boolean isDbEncrypted() {
        return dbEncrypted;
    }

    public void setDbEncrypted(boolean dbEncrypted) {
        this.dbEncrypted = dbEncrypted;
    }

    public int getOrientation() {
        return orientation;
    }

    public void setOrientation(int orientation) {
        this.orientation = orientation;
    }

    public String getAppCode() {
        return appCode;
    }

    public void setAppCode(String appCode) {
        this.appCode = appCode;
    }

    public String getPushSenderId() {
        return pushSenderId;
    }

    public void setPushSenderId(String pushSenderId) {
        this.pushSenderId = pushSenderId;
    }

    public String[] getNonDeleteEntities() {
        return nonDeleteEntities;
    }

    public void setNonDeleteEntities(String[] nonDeleteEntities) {
        this.nonDeleteEntities = nonDeleteEntities;
    }

    public String getDefaultClient() {
        return defaultClient;
    }

    public void setDefaultClient(String defaultClient) {
        this.defaultClient = defaultClient;
    }

    public boolean isUseDatetimeOffset() {
        return useDatetimeOffset;
    }

    public void setUseDatetimeOffset(boolean useDatetimeOffset) {
        this.useDatetimeOffset = useDatetimeOffset;
    }

    public boolean isUseDatetimeOffsetGet() {
        return useDatetimeOffsetGet;
    }

    public void setUseDatetimeOffsetGet(boolean useDatetimeOffsetGet) {
        this.useDatetimeOffsetGet = useDatetimeOffsetGet;
    }

    public int getUiVersion() {
        return uiVersion;
    }

    public void setUiVersion(int uiVersion) {
        this.uiVersion = uiVersion;
    }

    public long getDefaultLanguageId() {
        return defaultLanguageId;
    }

    public void setDefaultLanguageId(long defaultLanguageId) {
        this.defaultLanguageId = defaultLanguageId;
    }

    public boolean isWithAntiFilter() {
        return withAntiFilter;
    }

    public void setWithAntiFilter(boolean withAntiFilter) {
        this.withAntiFilter = withAntiFilter;
    }

    public Fleet getFleet() {
        return fleet;
    }

    public void setFleet(Fleet fleet) {
        this.fleet = fleet;
    }

    public ConnectionParams getConnectionParams() {
        return connectionParams;
    }

    public void setConnectionParams(ConnectionParams connectionParams) {
        this.connectionParams = connectionParams;
    }

    public boolean isCamScanner() {
        return camScanner;
    }

    public void setCamScanner(boolean camScanner) {
        this.camScanner = camScanner;
    }

    public boolean isInDataDir() {
        return inDataDir;
    }

    public void setInDataDir(boolean inDataDir) {
        this.inDataDir = inDataDir;
    }

    public int getMinWebViewVersion() {
        return minWebViewVersion;
    }

    public void setMinWebViewVersion(int minWebViewVersion) {
        this.minWebViewVersion = minWebViewVersion;
    }

    public class Fleet {

        private DevConfig.DevConfigMode mode = DevConfig.DevConfigMode.None;
        private int trace;
        private int send;

        /**
         * Fleet has no setters, so mode, trace and send are fixed once constructed. mode is
         * exactly the argument passed, null included.
         */
        public Fleet(DevConfig.DevConfigMode mode, int trace, int send) {
            this.mode = mode;
            this.trace = trace;
            this.send = send;
        }

        public DevConfig.DevConfigMode getMode() {
            return mode;
        }

        public int getTrace() {
            return trace;
        }

        public int getSend() {
            return send;
        }
    }

    /**
     * Has only the implicit no-argument constructor and no setters. Its package-private fields can
     * be changed only by code in this package, so elsewhere the getters return the initial values
     * below.
     */
    public class ConnectionParams {

        int connectionTimeout = 60000;
        int readTimeout = 60000;
        boolean trustAllCerts = false;

        public int getConnectionTimeout() {
            return connectionTimeout;
        }

        public int getReadTimeout() {
            return readTimeout;
        }

        public boolean isTrustAllCerts() {
            return trustAllCerts;
        }
    }
}
