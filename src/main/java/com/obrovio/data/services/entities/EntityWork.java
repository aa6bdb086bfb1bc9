package com.obrovio.data.services.entities;

import java.util.ArrayList;

/**
 * An entity of an application schema with its child entities and default filter.
 */
public class EntityWork {

    private EntityVersion entity;
    /**
     * The list starts empty. Each child is itself an EntityWork, which forms the entity tree.
     * entity and defaultFilter may be null.
     */
    private ArrayList<EntityWork> childrens = new ArrayList<>();
    private FilterGroup defaultFilter;

    public EntityWork() {
    }

    public EntityVersion getEntity() {
        return entity;
    }

    public ArrayList<EntityWork> getChildrens() {
        return childrens;
    }

    public FilterGroup getDefaultFilter() {
        return defaultFilter;
    }
}
