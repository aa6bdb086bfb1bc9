package com.obrovio.data.services;

/**
 * Identifier of a schema object; Int holds an Integer, so getValue().equals(int) compares values.
 */
public class Identifier {

    private Object value;

    private Identifier(Object value) {
        this.value = value;
    }

    /**
     * The int is boxed to Integer, so equals compares values and getString returns its decimal
     * text.
     */
    public static Identifier Int(int value) {
        return new Identifier(value);
    }

    public Object getValue() {
        return value;
    }

    public String getString() {
        return value != null ? value.toString() : null;
    }
}
