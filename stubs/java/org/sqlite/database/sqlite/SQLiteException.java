/*
 * Stand-in for org.sqlite.database.sqlite.SQLiteException of the sqlite.org Android bindings, which
 * no registry serves.
 */
package org.sqlite.database.sqlite;

import org.sqlite.database.SQLException;

public class SQLiteException extends SQLException {

    public SQLiteException(String error) {
        super(error);
    }
}
