/*
 * Gets a feed provider from the shared factory for every tab that has a news feed config. It then
 * searches their loaded articles, depth first, for a publisher id. A feed with no content yet gets
 * a one-shot listener and an update request, and each update report triggers another search. A
 * delayed final search ends the wait. All searching runs on the main thread through one Handler.
 * The done flag therefore makes sure completion runs at most once, and the final search makes sure
 * it runs at all.
 */
package fi.selbenix.maggio.library.news

import android.os.Handler
import android.os.Looper
import fi.selbenix.maggio.library.model.TabConfiguration
import fi.selbenix.maggio.library.news.configuration.NewsFeedClientConfiguration

/**
 * Finds an article named by a push or a link among the feeds of the given tabs. Feeds not yet
 * read are read first (from their cache, else downloaded), waiting at most FEED_WAIT_MS for them.
 */
class PushNewsArticleProvider(private val tabConfigurations: Array<TabConfiguration>) {
    private val handler = Handler(Looper.getMainLooper())

    /**
     * Calls completion on the main thread with the first article (children included) whose
     * publisher id is id, and the configuration of the feed it is in; both null when none is.
     */
    fun findArticleForPublisherItemId(
        id: String,
        completion: (NewsArticle?, NewsFeedClientConfiguration?) -> Unit,
    ) {
        val factory = NewsFeedProviderFactoryHolder.factory
        // With no factory configured, feeds is empty, and the first search reports null at once,
        // because all over an empty list is true.
        val feeds = tabConfigurations.mapNotNull { tab ->
            val config = tab.newsFeedConfig ?: return@mapNotNull null
            factory?.let { config to it.getNewsFeedProvider(config) }
        }
        // Providers whose listener has fired; a provider counts as finished once it has a feed or
        // is in this set, even if its update left it without one.
        val reported = mutableSetOf<NewsFeedProviderImpl>()
        var done = false
        fun search(finalSearch: Boolean) {
            if (done) return
            for ((config, provider) in feeds) {
                val article = provider.feed?.articles?.let { find(id, it) }
                if (article != null) {
                    done = true
                    completion(article, config)
                    return
                }
            }
            // Reports a miss once every feed either has content or has reported, so a miss need
            // not wait the full FEED_WAIT_MS; the final search reports a miss regardless.
            if (finalSearch || feeds.all { it.second.feed != null || it.second in reported }) {
                done = true
                completion(null, null)
            }
        }
        handler.post {
            val waiting = feeds.filter { it.second.feed == null }
            for ((_, provider) in waiting) {
                val listener = object : NewsFeedProviderImpl.NewsFeedUpdateListener {
                    override fun onNewsFeedUpdated(url: String, feed: NewsFeed?) {
                        // The listener detaches on its first report, and the state change is
                        // posted so that it happens on the main thread.
                        provider.removeListener(this)
                        handler.post {
                            reported.add(provider)
                            search(false)
                        }
                    }
                }
                provider.addListener(listener)
                provider.updateOnlyIfNoContent(false)
            }
            search(false)
            // This timer is never cancelled after an early result; the done check then turns its
            // search into a no-op.
            handler.postDelayed({ search(true) }, FEED_WAIT_MS)
        }
    }

    private fun find(id: String, articles: List<NewsArticle>): NewsArticle? {
        for (article in articles) {
            if (article.publisherId == id) return article
            // Children are searched before the next sibling, so a match nested in an earlier
            // article wins over a later top-level one.
            article.children?.let { find(id, it) }?.let { return it }
        }
        return null
    }

    private companion object {
        const val FEED_WAIT_MS = 10_000L
    }
}
