/*
 * Creates and opens the per-app analytics SQLite file and makes every open wait on one class-wide
 * lock. The schema has no migration step: a version change drops both tables and creates them
 * again. recreateDatabase throws away the whole file and returns a fresh, empty one.
 */
package fi.selbenix.ads;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import androidx.annotation.NonNull;

/**
 * The SQLite file of AnalyticsEventStore: EVENTS holds the events waiting to be sent, TOKENSTORE
 * the one user token they are sent with.
 */
class AnalyticsEventDatabaseHelper extends SQLiteOpenHelper {
    /**
     * Raising this runs onUpgrade, which drops every pending event and the token.
     */
    private static final int DATABASE_VERSION = 1;

    interface FilenameProvider {
        @NonNull
        String filename();
    }

    /** One file per app identifier, so two identifiers never share events or tokens. */
    static FilenameProvider getDefaultFilenameProvider(final @NonNull String appIdentifier) {
        // Characters other than letters, digits, dot, underscore and hyphen become underscores:
        // identifier "my app" gives "richie-analytics-my_app.db".
        return () -> "richie-analytics-" + appIdentifier.replaceAll("[^A-Za-z0-9._-]", "_") + ".db";
    }

    private final Context mContext;
    private final FilenameProvider mFilenameProvider;

    AnalyticsEventDatabaseHelper(Context context, FilenameProvider filenameProvider) {
        super(context, filenameProvider.filename(), null, DATABASE_VERSION);
        mContext = context;
        mFilenameProvider = filenameProvider;
    }

    /**
     * The ad manager's and the HTTP event logger's stores of one app identifier may open the same
     * file at once: one at a time, so only the first creates its tables.
     */
    @Override
    public SQLiteDatabase getWritableDatabase() {
        // The lock is the class, not the instance, so separate helpers for the same file also wait
        // for each other.
        synchronized (AnalyticsEventDatabaseHelper.class) {
            return super.getWritableDatabase();
        }
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE EVENTS (_id INTEGER PRIMARY KEY AUTOINCREMENT, NAME TEXT NOT NULL, DATE INTEGER, PARAMETERS TEXT, TOKEN TEXT)");
        db.execSQL("CREATE TABLE TOKENSTORE (TOKEN TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        dropTables(db);
        onCreate(db);
    }

    /**
     * Closes the given handle, deletes the file and opens a new, empty database, whose handle is
     * returned.
     */
    SQLiteDatabase recreateDatabase(SQLiteDatabase database) {
        if (database.isOpen()) {
            // The helper's open database is closed first, so the file isn't held open while it is
            // deleted.
            close();
        }
        mContext.deleteDatabase(mFilenameProvider.filename());
        // Opening again finds no file and runs onCreate, so the returned handle has empty tables.
        return getWritableDatabase();
    }

    private static void dropTables(SQLiteDatabase db) {
        db.execSQL("DROP TABLE IF EXISTS EVENTS");
        db.execSQL("DROP TABLE IF EXISTS TOKENSTORE");
    }
}
