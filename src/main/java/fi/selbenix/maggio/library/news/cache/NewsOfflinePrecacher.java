/*
 * Coordinates offline caching of news feeds through two helpers that share the same NewsCache and
 * feed observer: a cache cleaner and a saved-articles cacher. start launches the cleaner and then
 * the cacher. stop first stops the shared NewsFeedsUpdatesObserver and then both helpers. The feed
 * URL collection is stored as given and exposed through getNewsFeedUrls.
 */
package fi.selbenix.maggio.library.news.cache;

import android.content.Context;

import fi.selbenix.maggio.library.news.NewsFeedsUpdatesObserver;
import fi.selbenix.maggio.library.news.NewsNetworking;

import java.net.URL;
import java.util.Collection;

import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.functions.Function0;

public final class NewsOfflinePrecacher {
    private final Collection<URL> newsFeedUrls;
    private final NewsFeedsUpdatesObserver newsFeedsUpdatesObserver;
    private final NewsOfflineCacheCleaner cleaner;
    private final SectionSavedArticlesCacher savedCacher;

    /**
     * savedArticlesSource is passed unchanged to SectionSavedArticlesCacher. Here the context and
     * networking go only to that cacher and are not kept as fields.
     */
    public NewsOfflinePrecacher(Context context, NewsCache newsCache, Collection<URL> newsFeedUrls, NewsNetworking newsNetworking, NewsFeedsUpdatesObserver newsFeedsUpdatesObserver, Function0 savedArticlesSource) {
        Intrinsics.checkNotNullParameter(context, "context");
        Intrinsics.checkNotNullParameter(newsCache, "newsCache");
        Intrinsics.checkNotNullParameter(newsFeedUrls, "newsFeedUrls");
        Intrinsics.checkNotNullParameter(newsNetworking, "newsNetworking");
        Intrinsics.checkNotNullParameter(newsFeedsUpdatesObserver, "newsFeedsUpdatesObserver");
        Intrinsics.checkNotNullParameter(savedArticlesSource, "savedArticlesSource");
        this.newsFeedUrls = newsFeedUrls;
        this.newsFeedsUpdatesObserver = newsFeedsUpdatesObserver;
        this.cleaner = new NewsOfflineCacheCleaner(newsCache, newsFeedsUpdatesObserver);
        this.savedCacher = new SectionSavedArticlesCacher(context, newsCache, newsFeedUrls, newsNetworking, newsFeedsUpdatesObserver, savedArticlesSource);
    }

    public final void start() {
        this.cleaner.start();
        this.savedCacher.start();
    }

    public final void stop() {
        this.newsFeedsUpdatesObserver.stop();
        this.cleaner.stop();
        this.savedCacher.stop();
    }

    public final Collection<URL> getNewsFeedUrls() {
        return this.newsFeedUrls;
    }
}
