/*
 * Watches feed updates for a fixed set of feed URLs and caches saved articles for offline reading.
 * For each article id that the saved-articles source lists and the cache lacks, it fetches the
 * article, keeps its data in the cache, then caches its assets. start launches collection of the
 * filtered flow on the main scope and stop cancels it. A failure at any step is logged and skips
 * the rest of that article's steps.
 */
package fi.selbenix.maggio.library.news.cache

import android.content.Context
import fi.selbenix.common.Log
import fi.selbenix.common.Scopes
import fi.selbenix.common.coroutines.launchWithOuterScope
import fi.selbenix.common.rx.valueOrThrow
import fi.selbenix.maggio.library.news.NewsArticleIdentification
import fi.selbenix.maggio.library.news.NewsFeedsUpdatesObserver
import fi.selbenix.maggio.library.news.NewsNetworking
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.map
import java.net.URL

/**
 * Observes a given list of news feeds and saves articles marked as saved when they become available.
 */
class SectionSavedArticlesCacher(
    context: Context,
    private val newsCache: NewsCache,
    private val newsFeedUrls: Collection<URL>,
    private val newsNetworking: NewsNetworking,
    private val newsFeedsUpdatesObserver: NewsFeedsUpdatesObserver,
    private val savedArticlesSource: () -> Collection<String>
) {

    private val assetSaver = SingleArticleAssetsSaver(context, newsCache, newsNetworking)

    /**
     * Set by start and cleared by stop; stop can cancel only the job held here.
     */
    private var job: Job? = null

    // only keep the feeds this cacher was created for
    private val articleIdsFlow = articleIdsFlow(newsFeedsUpdatesObserver, false).map { feeds ->
        feeds.filter { feed -> newsFeedUrls.contains(feed.first) }
    }

    fun start() {
        job = launchWithOuterScope(Scopes.main) {
            articleIdsFlow.collect { feeds ->
                feeds.forEach { (feedUrl, ids) ->
                    cacheSavedArticles(ids, feedUrl)
                }
            }
        }
    }

    fun stop() {
        job?.cancel()
        job = null
    }

    internal suspend fun cacheSavedArticles(ids: Collection<NewsArticleIdentification>, feedUrl: URL) {
        // Read once per call, so ids saved while this loop runs are seen only on a later feed
        // update.
        val savedArticleIds = savedArticlesSource()
        ids.forEach { id ->
            // only cache articles that are marked as saved
            if (!savedArticleIds.contains(id.publisherId)) {
                return@forEach
            }

            // Skipping cached ids keeps repeated feed emissions from fetching the same article
            // again.
            if (newsCache.containsArticle(id)) {
                return@forEach
            }

            val newsArticle = try {
                newsNetworking.articleFeedArticle(id).valueOrThrow()
            } catch (ex: Throwable) {
                Log.warn(ex)
                return@forEach
            }

            try {
                // If this step fails, no assets are fetched for the article.
                newsCache.keepArticleForOffline(id, feedUrl, newsArticle.data)
            } catch (ex: Throwable) {
                Log.warn(ex)
                return@forEach
            }

            try {
                // A failure here leaves the article data already kept in the cache.
                assetSaver.cache(newsArticle.article, id)
            } catch (ex: Throwable) {
                Log.warn(ex)
            }
        }
    }
}
