/*
 * Holds the reader's process-wide state in one instance, guarded by the class lock:
 * configureInstance creates it and getInstance hands it out. The instance owns the image caches,
 * the rule engine and a map from issue UUID to presentation info. getPresentationInfo fills that
 * map lazily from the issue folders on disk, and deletePresentationInfo only drops the map entry.
 * Calling configureInstance again builds a new instance, so the caches and the prepared issues of
 * the old one are no longer used, and issues are prepared again on first request.
 */
package fi.selbenix.maggio.reader;

import android.content.Context;
import android.view.Display;

import fi.selbenix.ads.AdManager;
import fi.selbenix.ads.KeyValueStore;
import fi.selbenix.common.Log;
import fi.selbenix.common.StorageOption;
import fi.selbenix.editions.internal.util.DataStorage;
import fi.selbenix.maggio.reader.bookmarks.BookmarksGateway;
import fi.selbenix.maggio.reader.cache.ImageCacheManager;
import fi.selbenix.maggio.reader.model.view.IssueViewModel;
import fi.selbenix.maggio.reader.rendering.RuleEngine;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * The reader of the process: the ad manager, display and context it lays pages out with, and the
 * settings the app gives it. The setters the app reaches by reflection are private.
 * An issue is presented under its UUID: its presentation info is prepared from the downloaded
 * issue's folder the first time it is asked for, and kept until deleted.
 */
public final class Maggio {
    /**
     * Kept for the issue's presentation: the issue, where its reading is reported, and the product
     * it was opened from.
     */
    public static final class IssuePresentationInfo {
        /**
         * Fixed at creation; each info gets its own analytics writer.
         */
        private final IssueViewModel issue;
        private final AnalyticsListener analyticsListener;
        /**
         * Null until a caller sets it, since the constructor does not take it.
         */
        private String productTag;

        IssuePresentationInfo(IssueViewModel issue, AnalyticsListener analyticsListener) {
            this.issue = issue;
            this.analyticsListener = analyticsListener;
        }

        public IssueViewModel getIssue() {
            return issue;
        }

        public AnalyticsListener getAnalyticsListener() {
            return analyticsListener;
        }

        public String getProductTag() {
            return productTag;
        }

        public void setProductTag(String productTag) {
            this.productTag = productTag;
        }
    }

    /**
     * The file the issue downloader leaves in an issue's folder once it is unpacked.
     */
    private static final String READY_MARKER = "readyToBePreparedForPresentation";

    /**
     * Read and written only in static synchronized methods, so it is guarded by the class lock.
     */
    private static Maggio instance;

    private final AdManager adManager;
    private final Display display;
    private final Context context;
    /**
     * Null until the setter is called.
     */
    private BookmarksGateway bookmarksGateway;
    private boolean disablePreplacedAds;
    private boolean enableCrosswords;
    private final ImageCacheManager imageCacheManager = new ImageCacheManager(2);
    private final RuleEngine ruleEngine = new RuleEngine();
    /**
     * Keyed by issue UUID. It is read and written only in this instance's synchronized methods.
     */
    private final Map<String, IssuePresentationInfo> presentationInfos = new HashMap<>();

    private Maggio(AdManager adManager, Display display, Context context) {
        this.adManager = adManager;
        this.display = display;
        // The application context is kept where there is one, so the long-lived instance does not
        // hold on to an activity; without one, the given context is kept.
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        // Sets up the thumbnail cache and the full-size image cache once per instance.
        imageCacheManager.setUpCache(ImageCacheManager.CACHE_ID_THUMBNAILS, 0.05f);
        imageCacheManager.setUpCache(ImageCacheManager.CACHE_ID_FULLSIZE, 0.2f);
    }

    /**
     * The key-value store that web content shown by the app and its ads share.
     */
    public static KeyValueStore getGlobalKeyValueStore(Context context) {
        // Creates a new store object on each call, always under the same name.
        return new KeyValueStore(context, "global");
    }

    /**
     * Replaces the instance, so the reader uses the latest ad manager and display.
     */
    public static synchronized void configureInstance(AdManager adManager, Display display, Context context) {
        // Replaces the instance without touching the old one; code that still holds the old one
        // keeps using it.
        instance = new Maggio(adManager, display, context);
    }

    /**
     * Throws until configureInstance has run; when unsure, ask isInstanceConfigured first.
     */
    public static synchronized Maggio getInstance() {
        if (instance == null) {
            throw new IllegalStateException("Maggio is not configured");
        }
        return instance;
    }

    public static synchronized boolean isInstanceConfigured() {
        return instance != null;
    }

    private static synchronized void invalidateInstance() {
        instance = null;
    }

    /**
     * The presentation info of the downloaded issue with this UUID; null when no issue with it is
     * ready to be read.
     */
    public synchronized IssuePresentationInfo getPresentationInfo(String identifier) {
        // A cached info is returned at once. A null identifier returns null without a look at the
        // disk, and since null is never put into the map, the get above can't find one.
        IssuePresentationInfo info = presentationInfos.get(identifier);
        if (info != null || identifier == null) {
            return info;
        }
        // Storage options are tried in enum order, and the first folder that carries the ready
        // marker decides. A folder without the marker is skipped, and the search goes on to the
        // next option.
        for (StorageOption storageOption : StorageOption.values()) {
            File directory = DataStorage.issueDownloadDir(context, storageOption, identifier);
            if (directory != null && new File(directory, READY_MARKER).exists()) {
                // When loading fails, null is returned without trying the other storage options
                // and without caching anything, so the next call tries the disk again.
                IssueViewModel issue = IssueViewModel.load(identifier, directory);
                if (issue != null) {
                    info = new IssuePresentationInfo(issue, new ReaderAnalyticsEventWriter());
                    presentationInfos.put(identifier, info);
                }
                return info;
            }
        }
        Log.warn("Issue " + identifier + " is not downloaded");
        return null;
    }

    /**
     * Drops only the cached entry; if the issue folder still has its marker, the next
     * getPresentationInfo prepares the issue again from disk.
     */
    public synchronized void deletePresentationInfo(String identifier) {
        presentationInfos.remove(identifier);
    }

    public ImageCacheManager getImageCacheManager() {
        return imageCacheManager;
    }

    public RuleEngine getRuleEngine() {
        return ruleEngine;
    }

    public boolean isEnableCrosswords() {
        return enableCrosswords;
    }

    public Context getContext() {
        return context;
    }

    /**
     * Null until the setter has run.
     */
    public BookmarksGateway getBookmarksGateway() {
        return bookmarksGateway;
    }

    private void setBookmarksGateway(BookmarksGateway bookmarksGateway) {
        this.bookmarksGateway = bookmarksGateway;
    }

    private void setDisablePreplacedAds(boolean disablePreplacedAds) {
        this.disablePreplacedAds = disablePreplacedAds;
    }

    private void setEnableCrosswords(boolean enableCrosswords) {
        this.enableCrosswords = enableCrosswords;
    }
}
