/*
 * Watches news feed updates and, for each section in an update, expires that section's offline
 * cache entries through expireSectionCached. start() collects the update flow on the main scope,
 * and stop() cancels that collection.
 */
package fi.selbenix.maggio.library.news.cache

import fi.selbenix.common.Log
import fi.selbenix.common.Scopes
import fi.selbenix.common.coroutines.launchWithOuterScope
import fi.selbenix.maggio.library.news.NewsArticleIdentification
import fi.selbenix.maggio.library.news.NewsFeedsUpdatesObserver
import kotlinx.coroutines.Job
import java.net.URL

class NewsOfflineCacheCleaner(private val newsCache: NewsCache, private val newsFeedsUpdatesObserver: NewsFeedsUpdatesObserver) {
    private val articleIdsFlow = articleIdsFlow(newsFeedsUpdatesObserver, true)
    private var job: Job? = null

    fun start() {
        job = Scopes.main.launchWithOuterScope {
            articleIdsFlow.collect { it.forEach { (section, articles) ->
                handle(section, articles)
            } }
        }
    }

    fun stop() {
        job?.cancel()
        // Clearing the job lets a later start() launch a fresh collection.
        job = null
    }

    /**
     * Failures are logged and turned into null, so one failing section doesn't stop the others or
     * end the collection.
     */
    suspend fun handle(section: URL, articles: Collection<NewsArticleIdentification>): Unit? {
        return try {
            expireSectionCached(articles, newsCache, section)
        } catch (e: Throwable) {
            Log.warn(e)
            null
        }
    }
}
