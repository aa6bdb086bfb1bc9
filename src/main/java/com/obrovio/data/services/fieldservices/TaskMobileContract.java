package com.obrovio.data.services.fieldservices;

/**
 * A task of a field-service template (Gson POJO of the REST service).
 */
public class TaskMobileContract {

    /**
     * Gson fills these fields from the REST JSON by their field names, so renaming a field changes
     * the JSON key it reads.
     */
    private long id;
    private long idTemplate;
    private int corrective;

    public long getId() {
        return id;
    }

    public long getIdTemplate() {
        return idTemplate;
    }

    public void setIdTemplate(long idTemplate) {
        this.idTemplate = idTemplate;
    }

    public int getCorrective() {
        return corrective;
    }

    public void setCorrective(int corrective) {
        this.corrective = corrective;
    }
}
