/*
 * Declares how analytics events are saved and how other code reaches the store's database.
 * addEvent hands over one Event, and execute passes a callback that is given the SQLiteDatabase on
 * the store's thread. Event is an immutable value whose JSON fields are kept as raw text.
 */
package fi.selbenix.ads.interfaces;

import android.database.sqlite.SQLiteDatabase;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * A persistent store of analytics events. Both calls run on the store's background thread.
 */
public interface EventStore {
    void addEvent(Event event);

    void execute(AsyncDatabaseRunnable asyncDatabaseRunnable);

    /**
     * One analytics event as stored: its name path as a JSON array, its parameters as a JSON
     * object (or null) and its time in seconds since the epoch.
     */
    final class Event {
        public final String nameJSON;
        public final String parametersJSON;
        /**
         * In seconds, not milliseconds, so a value from Date or System.currentTimeMillis must be
         * divided by 1000 first.
         */
        public final long timestamp;

        public Event(@NonNull String nameJSON, @Nullable String parametersJSON, long timestamp) {
            this.nameJSON = nameJSON;
            this.parametersJSON = parametersJSON;
            this.timestamp = timestamp;
        }

        @NonNull
        @Override
        public String toString() {
            // Prints the raw JSON text of both fields and the timestamp, so a null parameters
            // field shows as "null".
            return "Event{name=" + nameJSON + ", parameters=" + parametersJSON + ", timestamp=" + timestamp + "}";
        }
    }

    interface AsyncDatabaseRunnable {
        void run(SQLiteDatabase database);
    }
}
