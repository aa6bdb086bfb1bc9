package com.obrovio.webservice.objects;

/**
 * Immutable name/value pair; EnvelopeResponse looks entries up by exact name.
 */
public class WebServiceParam {

    private final String mName;
    private final String mValue;

    public WebServiceParam(String name, String value) {
        mName = name;
        mValue = value;
    }

    public String getName() {
        return mName;
    }

    public String getValue() {
        return mValue;
    }
}
