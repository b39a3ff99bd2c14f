/*
 * Checks that every schema in a list holds a table named issues_ext, stopping at the first schema
 * that lacks it. A query that fails counts as a missing table and is logged. An empty list yields
 * true.
 */
package fi.selbenix.editions.internal.provider;

import android.database.Cursor;

import fi.selbenix.common.Log;
import fi.selbenix.richiesqlite3.database.sqlite.SQLiteDatabase;

import java.util.List;

import kotlin.io.CloseableKt;

public final class CatalogDatabaseKt {
    static final boolean checkIssuesExtTableExists(SQLiteDatabase database, List<String> schemas) {
        for (String schema : schemas) {
            try {
                // The schema name is quoted in the statement, so embedded quotes are doubled.
                Cursor cursor = database.query("SELECT name FROM '" + schema.replace("'", "''")
                        + "'.sqlite_master WHERE type='table' AND name='issues_ext'");
                // An empty result leaves the cursor after its last row, so true means this schema
                // has no such table. The cursor is closed on both paths before the value is used.
                boolean afterLast;
                try {
                    afterLast = cursor.isAfterLast();
                } catch (Throwable th) {
                    CloseableKt.closeFinally(cursor, th);
                    throw th;
                }
                CloseableKt.closeFinally(cursor, null);
                if (afterLast) {
                    return false;
                }
            } catch (Exception exc) {
                Log.error("Couldn't read sqlite_master from " + schema + ": " + exc);
                return false;
            }
        }
        return true;
    }
}
