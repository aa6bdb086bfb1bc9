package com.obrovio.data.services.entities;

import java.util.ArrayList;

/**
 * Conditions joined with AND.
 */
public class FilterGroup {

    /**
     * The list starts empty, and getFilters returns the list itself, so adding to it adds a
     * condition.
     */
    private ArrayList<Filter> filters = new ArrayList<>();

    public FilterGroup() {
    }

    public ArrayList<Filter> getFilters() {
        return filters;
    }
}
