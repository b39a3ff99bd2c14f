/*
 * Holds the latest NewsFeed for one URL and drives a NewsFeedDownloader that reports back through
 * onNewsFeedDownloaded. Each completed download is passed to the registered listeners and then
 * emitted on a shared flow. preload starts a non-forced download unless one it started is still
 * pending, update always forces a download, and updateOnlyIfNoContent re-announces an existing
 * feed instead of downloading. When skipUpdatesInBackground is set, all three do nothing while the
 * app is in the background.
 */
package fi.selbenix.maggio.library.news;

import fi.selbenix.common.utils.RichieErrorReporting;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;

import kotlinx.coroutines.flow.Flow;
import kotlinx.coroutines.flow.MutableSharedFlow;
import kotlinx.coroutines.channels.BufferOverflow;
import kotlinx.coroutines.flow.SharedFlowKt;

public final class NewsFeedProviderImpl implements NewsFeedProvider, NewsFeedDownloader.Listener {
    private final Function0 appIsInBackgroundProvider;
    private NewsFeed feed;
    private final MutableSharedFlow feedUpdatedPublisher;
    private final NewsFeedDownloader newsFeedDownloader;
    private final ArrayList<NewsFeedUpdateListener> newsFeedUpdateListeners;
    private final boolean skipUpdatesInBackground;
    private final String url;
    /**
     * Only preload sets this flag, and any download callback clears it, so forced downloads are
     * not tracked by it.
     */
    private boolean updating;

    public interface NewsFeedUpdateListener {
        void onNewsFeedUpdated(String url, NewsFeed feed);
    }

    public NewsFeedProviderImpl(String url, boolean skipUpdatesInBackground, Function0 appIsInBackgroundProvider, Function1<? super NewsFeedDownloader.Listener, NewsFeedDownloader> newsFeedDownloaderFactory) {
        Intrinsics.checkNotNullParameter(url, "url");
        Intrinsics.checkNotNullParameter(appIsInBackgroundProvider, "appIsInBackgroundProvider");
        Intrinsics.checkNotNullParameter(newsFeedDownloaderFactory, "newsFeedDownloaderFactory");
        this.url = url;
        this.skipUpdatesInBackground = skipUpdatesInBackground;
        this.appIsInBackgroundProvider = appIsInBackgroundProvider;
        this.newsFeedUpdateListeners = new ArrayList<>();
        // The downloader is given this provider as its listener, so each finished download arrives
        // in onNewsFeedDownloaded.
        this.newsFeedDownloader = (NewsFeedDownloader) newsFeedDownloaderFactory.invoke(this);
        // The flow has no replay and a one-slot buffer that drops the oldest value, so tryEmit
        // never fails or suspends, a slow collector sees only the newest feed, and a feed emitted
        // while nobody collects is lost.
        this.feedUpdatedPublisher = SharedFlowKt.MutableSharedFlow(0, 1, BufferOverflow.DROP_OLDEST);
    }

    private final void postFeedUpdated(NewsFeed newsFeed) {
        // The listeners are copied first so that a callback can add or remove listeners without
        // disturbing this loop.
        Iterator it = new ArrayList(this.newsFeedUpdateListeners).iterator();
        while (it.hasNext()) {
            ((NewsFeedUpdateListener) it.next()).onNewsFeedUpdated(getUrl(), newsFeed);
        }
        this.feedUpdatedPublisher.tryEmit(newsFeed);
    }

    private final boolean skipBackgroundUpdate() {
        if (this.skipUpdatesInBackground) {
            return ((Boolean) this.appIsInBackgroundProvider.invoke()).booleanValue();
        }
        return false;
    }

    private final void updateContent(boolean force) {
        this.newsFeedDownloader.download(force);
    }

    public final void addListener(NewsFeedUpdateListener newsFeedUpdateListener) {
        Intrinsics.checkNotNullParameter(newsFeedUpdateListener, "listener");
        this.newsFeedUpdateListeners.add(newsFeedUpdateListener);
    }

    @Override // fi.selbenix.maggio.library.news.NewsFeedDownloader.Listener
    public void onNewsFeedDownloaded(NewsFeed newsFeed) {
        this.updating = false;
        // A null result keeps the previous feed, and the previous feed, possibly still null, is
        // posted anyway, so listeners hear about every completed download.
        if (newsFeed != null) {
            this.feed = newsFeed;
            RichieErrorReporting richieErrorReporting = RichieErrorReporting.INSTANCE;
            String url = getUrl();
            List items = newsFeed.getItems();
            // The breadcrumb shows "null" as the count when the feed has no item list.
            richieErrorReporting.addBreadcrumb("Feed " + url + " has been updated with " + (items != null ? Integer.valueOf(items.size()) : null) + " items");
        } else {
            RichieErrorReporting.INSTANCE.addBreadcrumb("Feed " + getUrl() + " has been updated with a null");
        }
        postFeedUpdated(getFeed());
    }

    @Override // fi.selbenix.maggio.library.news.NewsFeedProvider
    public void preload() {
        if (skipBackgroundUpdate() || this.updating) {
            return;
        }
        this.updating = true;
        updateContent(false);
    }

    public final void removeListener(NewsFeedUpdateListener newsFeedUpdateListener) {
        Intrinsics.checkNotNullParameter(newsFeedUpdateListener, "listener");
        this.newsFeedUpdateListeners.remove(newsFeedUpdateListener);
    }

    @Override // fi.selbenix.maggio.library.news.NewsFeedProvider
    public void update() {
        if (skipBackgroundUpdate()) {
            return;
        }
        updateContent(true);
    }

    public final void updateOnlyIfNoContent(boolean force) {
        if (skipBackgroundUpdate()) {
            return;
        }
        // With a feed present, it is posted again and nothing downloads. With no feed but a
        // preload still pending, nothing happens. Otherwise, force chooses between a forced
        // download and preload.
        if (getFeed() != null || this.updating) {
            if (getFeed() != null) {
                postFeedUpdated(getFeed());
            }
        } else if (force) {
            updateContent(true);
        } else {
            preload();
        }
    }

    @Override // fi.selbenix.maggio.library.news.NewsFeedProvider
    public NewsFeed getFeed() {
        return this.feed;
    }

    @Override // fi.selbenix.maggio.library.news.NewsFeedProvider
    public Flow getFeedUpdated() {
        return this.feedUpdatedPublisher;
    }

    @Override // fi.selbenix.maggio.library.news.NewsFeedProvider
    public String getUrl() {
        return this.url;
    }
}
