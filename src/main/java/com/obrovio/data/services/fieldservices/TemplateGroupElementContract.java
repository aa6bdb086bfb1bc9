package com.obrovio.data.services.fieldservices;

import java.util.ArrayList;

/**
 * The group of elements of a template for work orders (Gson POJO of the REST service).
 */
public class TemplateGroupElementContract {

    private long id;
    private long idTemplate;
    private String description;
    /**
     * Stays null when the JSON has no elements key, so callers of getElements must handle null as
     * well as an empty list.
     */
    private ArrayList<ElementContract> elements;

    public TemplateGroupElementContract() {
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public long getIdTemplate() {
        return idTemplate;
    }

    public void setIdTemplate(long idTemplate) {
        this.idTemplate = idTemplate;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public ArrayList<ElementContract> getElements() {
        return elements;
    }

    public void setElements(ArrayList<ElementContract> elements) {
        this.elements = elements;
    }
}
