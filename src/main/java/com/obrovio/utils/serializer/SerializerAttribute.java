package com.obrovio.utils.serializer;

/**
 * An attribute of a serialized property.
 */
public class SerializerAttribute {

    private final String mKey;
    private final String mValue;

    public SerializerAttribute(String key, String value) {
        mKey = key;
        mValue = value;
    }

    public String getKey() {
        return mKey;
    }

    public String getValue() {
        return mValue;
    }
}
