package com.obrovio.data.services.fieldservices;

import java.util.ArrayList;

/**
 * A template with its task list (Gson POJO of the REST service).
 */
public class TemplateTaskMobileContract {

    private long id;
    /**
     * Null when the JSON has no task list. getTasks returns this same list, not a copy.
     */
    private ArrayList<TaskMobileContract> tasks;

    public long getId() {
        return id;
    }

    public ArrayList<TaskMobileContract> getTasks() {
        return tasks;
    }
}
