package com.obrovio.data.services.entities;

/**
 * A field condition. Operators: Igual, Distinto, Mayor, Mayor_Igual, Menor, Menor_Igual, LIKE.
 */
public class Filter {

    private String field;
    private String value;
    /**
     * Value and operator are kept as plain text, and nothing here checks the operator against the
     * listed names.
     */
    private String operator;

    public Filter(String field, String value, String operator) {
        this.field = field;
        this.value = value;
        this.operator = operator;
    }

    public String getField() {
        return field;
    }

    public void setField(String field) {
        this.field = field;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public String getOperator() {
        return operator;
    }
}
