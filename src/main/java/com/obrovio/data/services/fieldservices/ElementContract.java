package com.obrovio.data.services.fieldservices;

/**
 * An element of a group: the work order it belongs to and its value (Gson POJO of the REST
 * service).
 */
public class ElementContract {

    /**
     * Gson uses these field names as the JSON keys, so renaming one changes the payload.
     */
    private long idWorkOrder;
    private String value;

    public ElementContract(long idWorkOrder, String value) {
        this.idWorkOrder = idWorkOrder;
        this.value = value;
    }

    public long getIdWorkOrder() {
        return idWorkOrder;
    }

    public String getValue() {
        return value;
    }
}
