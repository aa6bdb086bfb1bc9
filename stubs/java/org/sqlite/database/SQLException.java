/*
 * Stand-in for org.sqlite.database.SQLException of the sqlite.org Android bindings, which no
 * registry serves. Unchecked, like the original.
 */
package org.sqlite.database;

public class SQLException extends RuntimeException {

    public SQLException(String error) {
        super(error);
    }
}
