package com.obrovio.sqliteprovider.connectors.entities;

/**
 * A column of a custom table (EntitiesConnector.createTable/alterTable). A null default value means
 * no default.
 */
public class ColumnDefinition {

    private String name;
    private String type;
    private int length;
    private boolean primaryKey;
    private boolean autoIncrement;
    private boolean required;
    private boolean unique;
    private String defaultValue;

    public ColumnDefinition(String name, String type, int length, boolean primaryKey, boolean autoIncrement,
                            boolean required, boolean unique, String defaultValue) {
        this.name = name;
        this.type = type;
        this.length = length;
        this.primaryKey = primaryKey;
        this.autoIncrement = autoIncrement;
        this.required = required;
        this.unique = unique;
        this.defaultValue = defaultValue;
    }

    public String getName() {
        return name;
    }

    public String getType() {
        return type;
    }

    public int getLength() {
        return length;
    }

    public boolean isPrimaryKey() {
        return primaryKey;
    }

    public boolean isAutoIncrement() {
        return autoIncrement;
    }

    public boolean isRequired() {
        return required;
    }

    public boolean isUnique() {
        return unique;
    }

    public String getDefaultValue() {
        return defaultValue;
    }
}
