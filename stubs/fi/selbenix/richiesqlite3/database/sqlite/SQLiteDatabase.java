/*
 * Stand-in for the maker's SQLite wrapper (fi.selbenix.richiesqlite3, not served by any
 * registry): the members the app calls, handed on to Android's android.database.sqlite. The
 * open flags are SQLite's own (1 read-only, 2 read-write, 4 create), as the wrapper takes them.
 */
package fi.selbenix.richiesqlite3.database.sqlite;

import android.database.Cursor;

public final class SQLiteDatabase {
    public static final int OPEN_READONLY = 0x00000001;
    public static final int OPEN_READWRITE = 0x00000002;
    public static final int OPEN_CREATE = 0x00000004;

    private final android.database.sqlite.SQLiteDatabase database;

    private SQLiteDatabase(android.database.sqlite.SQLiteDatabase database) {
        this.database = database;
    }

    /**
     * ":memory:" opens an in-memory database. Without OPEN_CREATE a missing file fails to open.
     */
    public static SQLiteDatabase openDatabase(String path, android.database.sqlite.SQLiteDatabase.CursorFactory factory, int flags) {
        int androidFlags = (flags & OPEN_READWRITE) != 0
                ? android.database.sqlite.SQLiteDatabase.OPEN_READWRITE
                : android.database.sqlite.SQLiteDatabase.OPEN_READONLY;
        if ((flags & OPEN_CREATE) != 0) {
            androidFlags |= android.database.sqlite.SQLiteDatabase.CREATE_IF_NECESSARY;
        }
        return new SQLiteDatabase(android.database.sqlite.SQLiteDatabase.openDatabase(path, factory, androidFlags));
    }

    public static SQLiteDatabase openOrCreateDatabase(String path, android.database.sqlite.SQLiteDatabase.CursorFactory factory) {
        return openDatabase(path, factory, OPEN_READWRITE | OPEN_CREATE);
    }

    public void execSQL(String sql) {
        database.execSQL(sql);
    }

    public Cursor rawQuery(String sql, String[] selectionArgs) {
        Cursor cursor = database.rawQuery(sql, selectionArgs);
        return cursor instanceof android.database.sqlite.SQLiteCursor
                ? new SQLiteCursor((android.database.sqlite.SQLiteCursor) cursor)
                : cursor;
    }

    /**
     * The wrapper's one-argument query: the statement as is, without arguments.
     */
    public Cursor query(String sql) {
        return rawQuery(sql, null);
    }

    public SQLiteStatement compileStatement(String sql) {
        return new SQLiteStatement(database.compileStatement(sql));
    }

    public void beginTransaction() {
        database.beginTransaction();
    }

    public void setTransactionSuccessful() {
        database.setTransactionSuccessful();
    }

    public void endTransaction() {
        database.endTransaction();
    }

    public boolean isOpen() {
        return database.isOpen();
    }

    public void close() {
        database.close();
    }
}
