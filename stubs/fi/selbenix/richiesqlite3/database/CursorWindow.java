/*
 * Stand-in for the maker's SQLite wrapper (see sqlite/SQLiteDatabase): a cursor window of a given
 * size, handed on to Android's android.database.CursorWindow.
 */
package fi.selbenix.richiesqlite3.database;

public final class CursorWindow {
    private final android.database.CursorWindow window;

    public CursorWindow(String name, long windowSizeBytes) {
        window = new android.database.CursorWindow(name, windowSizeBytes);
    }

    public android.database.CursorWindow getWindow() {
        return window;
    }
}
