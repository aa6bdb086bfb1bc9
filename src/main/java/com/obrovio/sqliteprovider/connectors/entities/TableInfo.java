package com.obrovio.sqliteprovider.connectors.entities;

import java.util.ArrayList;

/**
 * The column names of a table, as PRAGMA table_info gives them.
 */
public class TableInfo {

    private final ArrayList<String> mColumnNames;

    public TableInfo(ArrayList<String> columnNames) {
        mColumnNames = columnNames;
    }

    /** SQLite compares column names without case. */
    public boolean containsColumnName(String name) {
        for (String columnName : mColumnNames) {
            if (columnName.equalsIgnoreCase(name))
                return true;
        }
        return false;
    }
}
