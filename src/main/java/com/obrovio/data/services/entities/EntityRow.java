package com.obrovio.data.services.entities;

import java.util.ArrayList;

/**
 * A row of an entity table, addressed by its table name and local rowid.
 */
public class EntityRow implements Cloneable {

    private String tableName;
    /**
     * rowId stays 0 when the row is built without one.
     */
    private int rowId;
    private ArrayList<EntityColumn> columns = new ArrayList<>();

    public EntityRow() {
    }

    public EntityRow(String tableName) {
        this.tableName = tableName;
    }

    public EntityRow(String tableName, int rowId) {
        this.tableName = tableName;
        this.rowId = rowId;
    }

    public String getTableName() {
        return tableName;
    }

    public void setTableName(String tableName) {
        this.tableName = tableName;
    }

    public int getRowId() {
        return rowId;
    }

    public void setRowId(int rowId) {
        this.rowId = rowId;
    }

    public ArrayList<EntityColumn> getColumns() {
        return columns;
    }

    /**
     * The given list itself becomes the row's column list, not a copy of it.
     */
    public void setColumns(ArrayList<EntityColumn> columns) {
        this.columns = columns;
    }

    public int getColumnsSize() {
        return columns.size();
    }

    /**
     * Duplicate names are not checked, and lookups by name find only the first match.
     */
    public void addColumn(EntityColumn column) {
        columns.add(column);
    }

    public void addColumn(String name, String value) {
        columns.add(new EntityColumn(name, value));
    }

    /**
     * Null when the row has no column of that name.
     */
    public String getColumnValue(String name) {
        EntityColumn column = getColumn(name);
        return column != null ? column.getValue() : null;
    }

    /**
     * Adds the column when the row does not have it.
     */
    public void setColumnValue(String name, String value) {
        // Only the first column with this name is updated.
        EntityColumn column = getColumn(name);
        if (column != null)
            column.setValue(value);
        else
            addColumn(name, value);
    }

    public void deleteColumn(String name) {
        // Only the first column with this name is removed; any duplicates stay.
        EntityColumn column = getColumn(name);
        if (column != null)
            columns.remove(column);
    }

    public boolean containsColumn(String name) {
        return getColumn(name) != null;
    }

    private EntityColumn getColumn(String name) {
        for (EntityColumn column : columns) {
            // Null entries are skipped, and the name comparison is case-sensitive.
            if (column != null && column.getName().equals(name))
                return column;
        }
        return null;
    }

    @Override
    public EntityRow clone() {
        // Each column is cloned, so editing values on the copy leaves this row unchanged. Null
        // entries stay null.
        EntityRow row = new EntityRow(tableName, rowId);
        for (EntityColumn column : columns)
            row.addColumn(column != null ? column.clone() : null);
        return row;
    }

    @Override
    public String toString() {
        // For example, T[3][A=1, B=2].
        return tableName + "[" + rowId + "]" + columns;
    }
}
