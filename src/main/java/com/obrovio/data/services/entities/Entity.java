package com.obrovio.data.services.entities;

import java.util.ArrayList;

/**
 * The rows of one entity table.
 */
public class Entity {

    private String name;
    /**
     * The list starts empty, so getRows returns null only if setRows was given null.
     */
    private ArrayList<EntityRow> rows = new ArrayList<>();

    public Entity() {
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public ArrayList<EntityRow> getRows() {
        return rows;
    }

    /**
     * The given list itself becomes this entity's row list, and later changes to it show here.
     */
    public void setRows(ArrayList<EntityRow> rows) {
        this.rows = rows;
    }

    /**
     * An index outside 0 to size-1 throws IndexOutOfBoundsException.
     */
    public EntityRow getRowAt(int index) {
        return rows.get(index);
    }

    public void addRow(EntityRow row) {
        rows.add(row);
    }

    public void clearRows() {
        rows.clear();
    }
}
