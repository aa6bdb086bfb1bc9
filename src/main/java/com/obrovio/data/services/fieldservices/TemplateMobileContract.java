package com.obrovio.data.services.fieldservices;

/**
 * A field-service template (Gson POJO of the REST service).
 */
public class TemplateMobileContract {

    /**
     * Only Gson sets id because the class has no setter for it.
     */
    private long id;
    private int corrective;

    public long getId() {
        return id;
    }

    public int getCorrective() {
        return corrective;
    }

    public void setCorrective(int corrective) {
        this.corrective = corrective;
    }
}
