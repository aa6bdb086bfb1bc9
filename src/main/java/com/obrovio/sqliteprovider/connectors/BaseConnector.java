package com.obrovio.sqliteprovider.connectors;

import android.database.Cursor;

import com.obrovio.sqliteprovider.connectors.entities.TableInfo;

import org.sqlite.database.sqlite.SQLiteDatabase;

import java.io.File;
import java.util.ArrayList;

/**
 * Opens (creating it when missing) the database at the given path and holds the connection.
 */
public abstract class BaseConnector {

    protected SQLiteDatabase mDb;

    public BaseConnector(String databasePath) {
        mDb = SQLiteDatabase.openOrCreateDatabase(databasePath, null);
        init(databasePath);
    }

    /** Called once the database is open. */
    public abstract void init(String databasePath);

    /** True when the database file exists and this connection is open. */
    public boolean check(String databasePath) {
        return new File(databasePath).isFile() && isOpen();
    }

    public boolean isOpen() {
        return mDb != null && mDb.isOpen();
    }

    public void close() {
        if (isOpen())
            mDb.close();
    }

    public boolean checkIfTableExists(String tableName) {
        Cursor cursor = mDb.rawQuery("SELECT name FROM sqlite_master WHERE type='table' AND name=? COLLATE NOCASE",
                new String[]{tableName});
        boolean exists = cursor.moveToFirst();
        cursor.close();
        return exists;
    }

    public void beginTransaction() {
        mDb.beginTransaction();
    }

    public void setTransactionSuccessful() {
        mDb.setTransactionSuccessful();
    }

    public void endTransaction() {
        mDb.endTransaction();
    }

    /** The columns of the table (PRAGMA table_info), or null when it has none. */
    public TableInfo getTableInfo(String table) {
        Cursor cursor = mDb.rawQuery("SELECT name FROM pragma_table_info(?)", new String[]{table});
        ArrayList<String> columnNames = new ArrayList<>();
        while (cursor.moveToNext()) {
            columnNames.add(cursor.getString(0));
        }
        cursor.close();
        return columnNames.isEmpty() ? null : new TableInfo(columnNames);
    }

    public int getInteger(String value, int defaultValue) {
        try {
            return Integer.parseInt(value);
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }
}
