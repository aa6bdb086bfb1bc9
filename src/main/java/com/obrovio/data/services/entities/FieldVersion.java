package com.obrovio.data.services.entities;

import com.obrovio.data.services.Identifier;

/**
 * A field of a schema entity. Field types: STRING, STRING_INDEX, CHAR, BINARY, INTEGER, LONG,
 * DECIMAL, BYTE, DATETIME.
 */
public class FieldVersion {

    private Identifier idField;
    private String name;
    /**
     * The type is kept as text, and nothing here checks it against the listed names.
     */
    private String fieldType;
    private boolean required;
    private boolean pk;
    private int channel;
    private String defaultValue;

    public FieldVersion() {
    }

    /**
     * Only the name, the field type and the default value are kept from the given values.
     */
    public FieldVersion(Identifier id, String name, String label, String fieldType, Identifier idParent,
                        int p6, boolean p7, boolean p8, boolean p9, int p10, int p11, boolean p12,
                        String p13, String defaultValue, String access) {
        // id, label, idParent, p6 to p13 and access are dropped. So idField stays null, required
        // and pk stay false, and channel stays 0.
        this.name = name;
        this.fieldType = fieldType;
        this.defaultValue = defaultValue;
    }

    public Identifier getIdField() {
        return idField;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getFieldType() {
        return fieldType;
    }

    public void setFieldType(String fieldType) {
        this.fieldType = fieldType;
    }

    public boolean isRequired() {
        return required;
    }

    public void setRequired(boolean required) {
        this.required = required;
    }

    public boolean isPK() {
        return pk;
    }

    public void setPK(boolean pk) {
        this.pk = pk;
    }

    public int getChannel() {
        return channel;
    }

    public String getDefaultValue() {
        return defaultValue;
    }
}
