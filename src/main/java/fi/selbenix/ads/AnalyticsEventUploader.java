/*
 * Calls made on the main thread are queued until the store has been opened on the background
 * executor, then replayed in order. Only one upload runs at a time: it reads a batch from the
 * store, posts it through the download queue, and on completion deletes the batch on success and
 * decides whether to run again. A missing user token puts the upload off until the store gets one.
 * clear empties the store and then asks for a new token.
 */
package fi.selbenix.ads;

import android.content.Context;

import androidx.annotation.MainThread;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import fi.selbenix.ads.interfaces.EventStore;
import fi.selbenix.ads.interfaces.IAnalyticsUserTokenDownloader;
import fi.selbenix.common.Log;
import fi.selbenix.common.interfaces.IUrlDownloadQueue;
import fi.selbenix.common.urldownload.URLDownload;

import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executor;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Keeps analytics events in an AnalyticsEventStore (an SQLite file per app identifier) and sends
 * them in batches to the upload URL: POST, JSON {"events": [...]} as AnalyticsEventStore writes
 * each event. A batch is deleted from the store only after a 2xx answer, so events survive
 * failures and restarts. Without an upload URL the store only keeps the user token.
 *
 * The store is opened on the background executor; calls made before it is open wait and run in
 * order. All public methods are called on the main thread.
 */
public final class AnalyticsEventUploader {
    /**
     * Brings download completions back to the main thread, where mStore and the upload flags are
     * touched.
     */
    private final Executor mMainExecutor;
    private final IUrlDownloadQueue mDownloadQueue;
    private final URL mUploadUrl;
    private final Map<String, String> mRequestHeaders;

    private AnalyticsEventStore mStore;
    /**
     * Calls made before the store opens, in call order; onStoreOpened empties it.
     */
    private final List<Runnable> mWaitingForStore = new ArrayList<>();
    /**
     * True from the start of an upload until finishUpload; mUploadRequested records calls made
     * meanwhile so that one more upload follows.
     */
    private boolean mUploading;
    private boolean mUploadRequested;

    public AnalyticsEventUploader(final @NonNull Context context,
                                  final @NonNull Executor mainExecutor,
                                  final @NonNull Executor backgroundExecutor,
                                  final @NonNull String appIdentifier,
                                  final @NonNull IAnalyticsUserTokenDownloader userTokenDownloader,
                                  final @NonNull IUrlDownloadQueue downloadQueue,
                                  final @Nullable URL uploadUrl,
                                  final @NonNull Map<String, String> requestHeaders) {
        mMainExecutor = mainExecutor;
        mDownloadQueue = downloadQueue;
        mUploadUrl = uploadUrl;
        mRequestHeaders = requestHeaders;
        // Only the application context is passed on, so the store doesn't keep an activity alive.
        final Context appContext = context.getApplicationContext();
        backgroundExecutor.execute(() -> {
            try {
                AnalyticsEventStore store = new AnalyticsEventStore(appContext, mainExecutor, backgroundExecutor, appIdentifier, userTokenDownloader);
                // The store is handed to the main thread, so mStore is assigned only there and the
                // waiting calls are replayed in order.
                mainExecutor.execute(() -> onStoreOpened(store));
            } catch (RuntimeException e) {
                // Without a store no event is kept and no token is handed out.
                Log.error("Could not open the analytics event store: " + e);
            }
        });
    }

    @MainThread
    private void onStoreOpened(AnalyticsEventStore store) {
        mStore = store;
        // Copied and cleared before running, so the list isn't changed while it is iterated and
        // each waiting call runs once.
        List<Runnable> waiting = new ArrayList<>(mWaitingForStore);
        mWaitingForStore.clear();
        for (Runnable runnable : waiting) {
            runnable.run();
        }
    }

    @MainThread
    private void withStore(Runnable runnable) {
        if (mStore != null) {
            runnable.run();
        } else {
            // If opening failed, queued calls stay here and never run.
            mWaitingForStore.add(runnable);
        }
    }

    /** The name is stored as a one-element name path. */
    @MainThread
    public void addEvent(final @NonNull String name, final @Nullable JSONObject parameters) {
        final EventStore.Event event = new EventStore.Event(
                new JSONArray().put(name).toString(),
                parameters != null ? parameters.toString() : null,
                System.currentTimeMillis() / 1000L);
        withStore(() -> mStore.addEventInBackground(event));
    }

    /**
     * Sends what the store holds. A call during an upload sends again once that upload ends.
     */
    @MainThread
    public void upload() {
        if (mUploadUrl == null) {
            return;
        }
        if (mUploading) {
            mUploadRequested = true;
            return;
        }
        mUploading = true;
        // Cleared because this upload already covers the requests made before it.
        mUploadRequested = false;
        withStore(() -> mStore.getEvents(this::onEventsRead));
    }

    @MainThread
    private void onEventsRead(AnalyticsEventStore.EventsResult result) {
        // Once a token arrives, finishUpload(true) starts the upload again; a failed token
        // download ends it until the next request.
        if (result.events == null) {
            // No user token yet (as right after clear): send once one is known.
            mStore.getUserToken(new IAnalyticsUserTokenDownloader.TokenListener() {
                @Override
                public void onReceivedToken(String token) {
                    finishUpload(true);
                }

                @Override
                public void onFailedTokenDownload() {
                    finishUpload(false);
                }
            });
            return;
        }
        JSONArray events = result.events.optJSONArray("events");
        // A missing or empty list ends the upload without sending anything.
        if (events == null || events.length() == 0) {
            finishUpload(false);
            return;
        }
        // Captured from this read, so the delete after a successful send refers to this batch.
        final long highestEventNumber = result.highestEventNumber;
        URLDownload download = new URLDownload(mUploadUrl);
        download.setRequestMethod(URLDownload.RequestMethod.POST);
        download.setContentType("application/json");
        download.setBytesToUpload(result.events.toString().getBytes(StandardCharsets.UTF_8));
        for (Map.Entry<String, String> header : mRequestHeaders.entrySet()) {
            download.setRequestHeader(header.getKey(), header.getValue());
        }
        download.setListener(new URLDownload.Listener() {
            @Override
            public void onCompletion(@NonNull URLDownload finished, boolean success, @Nullable Exception exception) {
                int status = finished.getHttpStatusCode();
                // Only a completed download with a 2xx status counts: 204 is sent, while 304 or a
                // failed connection keeps the batch for a later try.
                boolean sent = success && status / 100 == 2;
                // Status and outcome are read on the completion thread; the store and the flags
                // are touched only on the main thread.
                mMainExecutor.execute(() -> {
                    if (sent) {
                        mStore.deleteEvents(highestEventNumber);
                    } else {
                        Log.warn("Analytics upload failed: " + status + " " + exception);
                    }
                    // A full batch may have left more events behind; they go in the next upload.
                    finishUpload(sent && events.length() >= 500);
                });
            }
        });
        mDownloadQueue.queueDownload(download);
    }

    @MainThread
    private void finishUpload(boolean more) {
        mUploading = false;
        // Calling upload after mUploading is cleared means the new call isn't treated as
        // overlapping.
        if (more || mUploadRequested) {
            upload();
        }
    }

    /** Drops every stored event and the user token, then fetches a token again. */
    @MainThread
    public void clear() {
        // The token is asked for only after clearing completes, and its outcome is ignored; later
        // uploads wait until a token is known.
        withStore(() -> mStore.clearEventStore(() -> mStore.getUserToken(IGNORED_TOKEN_LISTENER)));
    }

    private static final IAnalyticsUserTokenDownloader.TokenListener IGNORED_TOKEN_LISTENER = new IAnalyticsUserTokenDownloader.TokenListener() {
        @Override
        public void onReceivedToken(String token) {
        }

        @Override
        public void onFailedTokenDownload() {
        }
    };

    @MainThread
    public void getUserToken(final @NonNull IAnalyticsUserTokenDownloader.TokenListener listener) {
        withStore(() -> mStore.getUserToken(listener));
    }
}
