package com.obrovio.core.data.configuration;

/**
 * A named URL of the configuration (UrlConfig/Url name="" url="").
 */
public class UrlConfig {

    /**
     * Package-private, so code in this package can set these fields without the setters.
     */
    String mName;
    String mUrl;

    public UrlConfig() {
    }

    public String getName() {
        return mName;
    }

    public void setName(String name) {
        mName = name;
    }

    public String getUrl() {
        return mUrl;
    }

    public void setUrl(String url) {
        mUrl = url;
    }
}
