/*
 * Stores analytics events in a local SQLite database and assembles them into JSON batches for
 * upload, keeping a user token that is attached to each event. Public entry points run on the main
 * thread and hand their work to the background executor, which touches the database and the cached
 * token; results and listener callbacks are then posted back through the main executor. The token
 * comes from the TOKENSTORE table at construction, or else from the downloader, whose callbacks
 * save it, stamp it onto stored events that lack one, and notify waiting listeners. The caller
 * reads a batch with getEvents, then removes it with deleteEvents using the batch's highest event
 * number.
 */
package fi.selbenix.ads;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import androidx.annotation.MainThread;
import androidx.annotation.Nullable;
import androidx.annotation.WorkerThread;

import fi.selbenix.ads.interfaces.EventStore;
import fi.selbenix.ads.interfaces.IAnalyticsUserTokenDownloader;
import fi.selbenix.ads.interfaces.IAnalyticsUserTokenDownloader.TokenListener;
import fi.selbenix.common.Assertions;
import fi.selbenix.common.Helpers;
import fi.selbenix.common.Log;
import fi.selbenix.common.utils.RichieErrorReporting;

import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.Executor;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class AnalyticsEventStore implements EventStore, IAnalyticsUserTokenDownloader.TokenListener {
    public SQLiteDatabase getDatabase() {
        return mDatabase;
    }

    public interface EventsResultListener {
        void onResult(EventsResult result);
    }

    /**
     * Result of getEvents: events is null when there is no token or JSON building failed, and
     * highestEventNumber is the _id of the last event in the batch, or NO_EVENTS when the batch is
     * empty or unusable.
     */
    public static class EventsResult {
        final JSONObject events;
        final long highestEventNumber;

        public EventsResult(JSONObject events, long highestEventNumber) {
            this.events = events;
            this.highestEventNumber = highestEventNumber;
        }
    }

    static final int NO_EVENTS = -1;

    private static final String EVENT_NUMBER_KEY = "eventNumber";
    /**
     * Maximum number of rows read into one batch; older rows beyond this wait for a later
     * getEvents call.
     */
    private static final int EVENT_LIMIT = 500;

    private final AnalyticsEventDatabaseHelper mDatabaseHelper;
    private final Executor mMainExecutor;
    private final Executor mBackgroundExecutor;
    private final String mRichieAppIdentifier;
    private final String mClientIdentifier;
    private final String mClientVersionName;
    private final String mClientVersionNumber;

    private final IAnalyticsUserTokenDownloader mUserTokenDownloader;

    /**
     * Callers waiting for a token download; being a set, the same listener added twice is notified
     * once.
     */
    private final Set<IAnalyticsUserTokenDownloader.TokenListener> mTokenListeners = new HashSet<>();

    private SQLiteDatabase mDatabase;
    /**
     * Cached token, read and written only through getUserToken and setUserToken, which both assert
     * they are off the main thread.
     */
    private String mUserToken;

    @WorkerThread
    public AnalyticsEventStore(Context context, Executor mainExecutor, Executor backgroundExecutor, String richieAppIdentifier, IAnalyticsUserTokenDownloader userTokenDownloader) {
        Assertions.assertNotMainThread();

        mDatabaseHelper = new AnalyticsEventDatabaseHelper(context, AnalyticsEventDatabaseHelper.getDefaultFilenameProvider(richieAppIdentifier));
        mDatabase = mDatabaseHelper.getWritableDatabase();

        mMainExecutor = mainExecutor;
        mBackgroundExecutor = backgroundExecutor;
        mRichieAppIdentifier = richieAppIdentifier;

        mUserTokenDownloader = userTokenDownloader;
        // Registers this store so downloader results flow into onReceivedToken or
        // onFailedTokenDownload.
        userTokenDownloader.setTokenListener(this);

        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            mClientIdentifier = packageInfo.packageName;
            mClientVersionName = packageInfo.versionName;
            mClientVersionNumber = "" + packageInfo.versionCode;
        } catch (Exception e) {
            String message = "Could not get package information!";
            Log.error(message);
            // Missing package information is fatal: the client identifier and version fields in
            // every event depend on it.
            throw new IllegalStateException(e);
        }

        mUserToken = getUserTokenFromDatabase();
        // No stored token yet, so a download is started on the main thread; events added meanwhile
        // are stored with a null token and filled in later by saveUserToken.
        if (mUserToken == null)
            fetchUserToken();
    }

    /**
     * Reads at most EVENT_LIMIT rows ordered by _id ascending, so the oldest events go first; rows
     * that fail to parse are skipped rather than ending the batch.
     */
    @WorkerThread
    @SuppressLint("Range")
    private JSONArray createEvents() {
        Cursor cursor = mDatabase.query(
                "EVENTS", null, null, null, null, null, "_id", String.valueOf(EVENT_LIMIT)
        );

        JSONArray result = new JSONArray();

        if (cursor.moveToFirst()) {
            while (!cursor.isAfterLast()) {
                JSONObject object = getEventFromDatabase(cursor);
                if (object != null) {
                    result.put(object);
                }

                cursor.moveToNext();
            }
        }

        cursor.close();

        return result;
    }

    private void fetchUserToken() {
        mMainExecutor.execute(mUserTokenDownloader::fetchUserToken);
    }

    /**
     * Builds one upload object from the current cursor row, mixing stored columns (name,
     * timestamp, parameters, token, _id as eventNumber) with client details computed at upload
     * time; returns null and reports the error if stored JSON cannot be parsed.
     */
    @SuppressLint("Range")
    private JSONObject getEventFromDatabase(Cursor cursor) {
        long rowId = cursor.getLong(cursor.getColumnIndexOrThrow("_id"));
        String nameJSON = cursor.getString(cursor.getColumnIndexOrThrow("NAME"));
        long timestamp = cursor.getLong(cursor.getColumnIndexOrThrow("DATE"));
        String parametersJSON = cursor.getString(cursor.getColumnIndexOrThrow("PARAMETERS"));
        String richieUserToken = cursor.getString(cursor.getColumnIndexOrThrow("TOKEN"));

        Assertions.assertTrue(nameJSON != null);
        // Rows are expected to carry a token by the time they are read, which saveUserToken
        // ensures by back-filling rows stored with a null token.
        Assertions.assertTrue(richieUserToken != null);

        JSONObject eventJSONObject = new JSONObject();
        try {
            eventJSONObject.put("clientVersionName", mClientVersionName);
            eventJSONObject.put("clientVersionNumber", mClientVersionNumber);
            eventJSONObject.put("clientIdentifier", mClientIdentifier);
            eventJSONObject.put("clientTimeZoneOffset", getTimeZoneOffset());
            eventJSONObject.put("clientUploadTimestamp", Helpers.getDateAsSeconds());
            eventJSONObject.put("richieAppIdentifier", mRichieAppIdentifier);
            eventJSONObject.put("richieUserToken", richieUserToken);
            eventJSONObject.put(EVENT_NUMBER_KEY, rowId);
            eventJSONObject.put("richieSDKVersion", "202312007");
            eventJSONObject.put("richieSDKPlatform", "android");
            eventJSONObject.put("timestamp", timestamp);

            // NAME holds a JSON array, so a plain string stored there throws and drops this row.
            JSONArray nameArray = new JSONArray(nameJSON);
            eventJSONObject.put("name", nameArray);

            if (parametersJSON != null) {
                JSONObject parameters = new JSONObject(parametersJSON);
                eventJSONObject.put("parameters", parameters);
            }

            return eventJSONObject;
        } catch (JSONException jsonException) {
            Log.error(jsonException);
            RichieErrorReporting.INSTANCE.sendErrorReport(jsonException);
            return null;
        }
    }

    /**
     * Converts the zone's millisecond offset at the current instant to seconds, e.g. UTC+2 gives
     * 7,200,000 / 1000 = 7200; using the current instant accounts for daylight saving.
     */
    private static int getTimeZoneOffset() {
        return TimeZone.getDefault().getOffset(new Date().getTime()) / 1000;
    }

    @WorkerThread
    @SuppressLint("Range")
    private String getUserTokenFromDatabase() {
        Cursor cursor = mDatabase.query(
                "TOKENSTORE", null, null, null, null, null, null, "1"
        );

        // Stays null when TOKENSTORE is empty, which makes the constructor start a download.
        String maybeResult = null;

        if (cursor.moveToFirst()) {
            maybeResult = cursor.getString(cursor.getColumnIndexOrThrow("TOKEN"));
        }

        cursor.close();
        return maybeResult;
    }

    @WorkerThread
    private void addEventOnBackground(Event event) {
        addEvent(event);
    }

    @WorkerThread
    private void clearEventStoreOnBackground(@Nullable CompletionListener onComplete) {
        // Clears the cached token before recreating the database so no later event is stamped with
        // the old token.
        setUserToken(null);

        // The helper returns the new database instance, which replaces the field so later queries
        // use it.
        mDatabase = mDatabaseHelper.recreateDatabase(mDatabase);

        if (onComplete != null)
            mMainExecutor.execute(onComplete::onComplete);
    }

    @WorkerThread
    private void executeRunnableOnBackground(AsyncDatabaseRunnable asyncDatabaseRunnable) {
        asyncDatabaseRunnable.run(mDatabase);
    }

    /**
     * Delivers one result to the main thread on every path, so the listener is always called back.
     */
    @WorkerThread
    private void getEventsOnBackground(EventsResultListener eventsResultListener) {
        String token = getUserToken();

        // Without a token nothing is collected; the listener gets a null events object and
        // NO_EVENTS.
        if (token == null) {
            postEventsResult(new EventsResult(null, NO_EVENTS), eventsResultListener);
            RichieErrorReporting.INSTANCE.sendErrorReport("No token available when attempting to collect events.");
            return;
        }

        JSONArray eventsJSONArray;
        try {
            eventsJSONArray = createEvents();
        } catch (Exception e) {
            // A failed query becomes an empty batch, which leads to NO_EVENTS below.
            eventsJSONArray = new JSONArray();
        }

        JSONObject eventsJSONObject = new JSONObject();
        long highestEventNumber = NO_EVENTS;
        try {
            long lastEventNumber = NO_EVENTS;
            // Rows come back in _id order, so the last element has the highest number; e.g. rows 1
            // to 700 stored gives a batch of 1 to 500 with highest 500.
            if (eventsJSONArray.length() > 0) {
                lastEventNumber = eventsJSONArray.getJSONObject(eventsJSONArray.length() - 1).getLong(EVENT_NUMBER_KEY);
            }

            eventsJSONObject.put("events", eventsJSONArray);
            highestEventNumber = lastEventNumber;
        } catch (JSONException jsonException) {
            Log.error(jsonException);
            RichieErrorReporting.INSTANCE.sendErrorReport(jsonException);

            eventsJSONObject = null;
        }

        postEventsResult(new EventsResult(eventsJSONObject, highestEventNumber), eventsResultListener);
    }

    /**
     * Runs on the main thread with a token read on the background thread; a missing token queues
     * the callback and starts a download whose result reaches it via notifyTokenListeners.
     */
    @MainThread
    private void getUserTokenOrFetch(@Nullable String token, TokenListener callback) {
        if (token != null) {
            callback.onReceivedToken(token);
        } else {
            mTokenListeners.add(callback);
            mUserTokenDownloader.fetchUserToken();
        }
    }

    @WorkerThread
    private void postUserTokenToMain(TokenListener callback) {
        String token = getUserToken();
        mMainExecutor.execute(() -> getUserTokenOrFetch(token, callback));
    }

    @MainThread
    private void notifyTokenListenersOfFailure() {
        notifyTokenListeners(null);
    }

    private static void deliverEventsResult(EventsResultListener listener, EventsResult result) {
        listener.onResult(result);
    }

    /**
     * Each queued listener gets either the token or a failure, then the set is emptied so no
     * listener is called twice for one download.
     */
    @MainThread
    private void notifyTokenListeners(@Nullable String token) {
        for (TokenListener handler : mTokenListeners) {
            if (token != null)
                handler.onReceivedToken(token);
            else
                handler.onFailedTokenDownload();
        }

        mTokenListeners.clear();
    }

    private void postEventsResult(EventsResult result, EventsResultListener listener) {
        mMainExecutor.execute(() -> deliverEventsResult(listener, result));
    }

    @MainThread
    public void addEventInBackground(Event event) {
        Assertions.assertMainThread();
        mBackgroundExecutor.execute(() -> addEventOnBackground(event));
    }

    @MainThread
    public void clearEventStore() {
        clearEventStore(null);
    }

    public void closeDatabase() {
        if (mDatabase.isOpen()) {
            mDatabase.close();
        }
    }

    /**
     * Removes every row with _id up to range, including rows skipped during parsing; e.g.
     * deleteEvents(500) after the example above leaves rows 501 to 700. VACUUM then shrinks the
     * database file.
     */
    public void deleteEvents(long range) {
        Assertions.assertMainThread();

        mBackgroundExecutor.execute(() -> {
            int rowsDeleted = mDatabase.delete("EVENTS",
                    "_id<= ?", new String[]{String.valueOf(range)});
            Log.debug("Deleted row count: " + rowsDeleted);

            mDatabase.execSQL("VACUUM");
            Log.debug("Database cleanup done.");
        });
    }

    @Override
    public void execute(AsyncDatabaseRunnable asyncDatabaseRunnable) {
        mBackgroundExecutor.execute(() -> executeRunnableOnBackground(asyncDatabaseRunnable));
    }

    @MainThread
    public void getEvents(EventsResultListener eventsResultListener) {
        Assertions.assertMainThread();
        mBackgroundExecutor.execute(() -> getEventsOnBackground(eventsResultListener));
    }

    /**
     * Token is read on the background executor and the callback is invoked on the main thread,
     * either at once or after a download.
     */
    @MainThread
    public void getUserToken(TokenListener callback) {
        Assertions.assertMainThread();
        mBackgroundExecutor.execute(() -> postUserTokenToMain(callback));
    }

    @Override
    public void onFailedTokenDownload() {
        mMainExecutor.execute(this::notifyTokenListenersOfFailure);
    }

    @Override
    public void onReceivedToken(String token) {
        // Saving goes to the background executor because the database and cached token are only
        // used there; listeners are notified afterwards on the main thread.
        mBackgroundExecutor.execute(() -> {
            saveUserToken(token);
            mMainExecutor.execute(() -> notifyTokenListeners(token));
        });
    }

    @WorkerThread
    private void saveUserToken(String userToken) {
        Assertions.assertNotMainThread();

        // An already cached token wins, so a later download does not overwrite it.
        if (getUserToken() != null)
            return;

        mDatabase.beginTransaction();
        try {
            ContentValues values = new ContentValues();
            values.put("TOKEN", userToken);

            // TOKENSTORE is emptied before the insert so it holds a single token, the row
            // getUserTokenFromDatabase reads.
            mDatabase.delete("TOKENSTORE", null, null);
            mDatabase.insert("TOKENSTORE", null, values);

            ContentValues eventValues = new ContentValues();
            eventValues.put("TOKEN", userToken);

            // Stamps the new token onto events stored before any token was known.
            int rowCount = mDatabase.update("EVENTS", eventValues, "TOKEN IS NULL", null);
            Log.debug("Updated row count: " + rowCount);

            mDatabase.setTransactionSuccessful();
        } catch (Exception exception) {
            Log.error(exception);
            RichieErrorReporting.INSTANCE.sendErrorReport(exception);
        } finally {
            mDatabase.endTransaction();
            // Runs in finally, so the cached token is set even when the transaction did not
            // commit.
            setUserToken(userToken);
        }
    }

    @WorkerThread
    private void setUserToken(String userToken) {
        Assertions.assertNotMainThread();
        mUserToken = userToken;
    }

    @MainThread
    public void clearEventStore(@Nullable CompletionListener onComplete) {
        Assertions.assertMainThread();
        mBackgroundExecutor.execute(() -> clearEventStoreOnBackground(onComplete));
    }

    @SuppressLint("Range")
    @WorkerThread
    @Override
    public void addEvent(Event event) {
        Assertions.assertNotMainThread();

        Log.debug("Event: " + event);

        ContentValues daten = new ContentValues();
        daten.put("NAME", event.nameJSON);
        daten.put("PARAMETERS", event.parametersJSON);
        daten.put("DATE", event.timestamp);
        daten.put("TOKEN", getUserToken());

        long rowId = mDatabase.insert("EVENTS", null, daten);

        if (rowId == -1) {
            Map<String, Object> parameters = new HashMap<>();
            parameters.put("Event", event.toString());

            RichieErrorReporting.INSTANCE.sendErrorReport("Could not add event", "Extra info", parameters);
        }
    }

    @WorkerThread
    @Nullable
    private String getUserToken() {
        Assertions.assertNotMainThread();
        return mUserToken;
    }

    public interface CompletionListener {
        void onComplete();
    }
}
