package fi.selbenix.maggio.reader;

import android.content.Context;
import android.view.Display;

import fi.selbenix.ads.AdManager;
import fi.selbenix.maggio.reader.bookmarks.BookmarksGateway;

/**
 * The reader of the process: the ad manager, display and context it lays pages out with, and the
 * settings the app gives it. The setters the app reaches by reflection are private.
 */
public final class Maggio {
    private static Maggio instance;

    private final AdManager adManager;
    private final Display display;
    private final Context context;
    private BookmarksGateway bookmarksGateway;
    private boolean disablePreplacedAds;
    private boolean enableCrosswords;

    private Maggio(AdManager adManager, Display display, Context context) {
        this.adManager = adManager;
        this.display = display;
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    /**
     * Replaces the instance, so the reader uses the latest ad manager and display.
     */
    public static synchronized void configureInstance(AdManager adManager, Display display, Context context) {
        instance = new Maggio(adManager, display, context);
    }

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
