/*
 * Stand-in for the maker's SQLite wrapper (see SQLiteDatabase): a query's cursor, handed on to
 * Android's android.database.sqlite.SQLiteCursor.
 */
package fi.selbenix.richiesqlite3.database.sqlite;

import android.database.CursorWrapper;

import fi.selbenix.richiesqlite3.database.CursorWindow;

public final class SQLiteCursor extends CursorWrapper {
    private final android.database.sqlite.SQLiteCursor cursor;

    SQLiteCursor(android.database.sqlite.SQLiteCursor cursor) {
        super(cursor);
        this.cursor = cursor;
    }

    /**
     * Rows are read into the given window, whose size bounds the rows held at once.
     */
    public void setWindow(CursorWindow window) {
        cursor.setWindow(window.getWindow());
    }
}
