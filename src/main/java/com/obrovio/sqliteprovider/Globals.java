package com.obrovio.sqliteprovider;

public class Globals {

    /**
     * The SQLite column type for a schema field type. Dates and blob paths are stored as text.
     */
    public static String NetToSqlite(String netType) {
        if (netType == null)
            return "TEXT";

        switch (netType) {
            case "INTEGER":
            case "LONG":
            case "BYTE":
                return "INTEGER";
            case "DECIMAL":
                return "REAL";
            default:
                return "TEXT";
        }
    }
}
