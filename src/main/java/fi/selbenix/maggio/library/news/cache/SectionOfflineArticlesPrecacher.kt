/*
 * Walks a fixed list of article ids one by one and reports Progress through a cold flow. Cached
 * articles are only marked for offline use under the section URL, while the rest are fetched,
 * stored and have their assets saved. An exception there counts as a failure without stopping the
 * loop. expireSectionCached then runs once with the full id collection before a final finished
 * Progress.
 */
package fi.selbenix.maggio.library.news.cache

import android.content.Context
import fi.selbenix.common.Log
import fi.selbenix.common.RAssert
import fi.selbenix.common.rx.valueOrThrow
import fi.selbenix.maggio.library.news.NewsArticleIdentification
import fi.selbenix.maggio.library.news.NewsNetworking
import java.net.URL
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.channelFlow

class SectionOfflineArticlesPrecacher(
    context: Context,
    private val articleIds: Collection<NewsArticleIdentification>,
    private val newsCache: NewsCache,
    private val newsNetworking: NewsNetworking,
    private val sectionUrl: URL,
) {
    /**
     * This is set when the flow is collected, not when run() is called, so collecting the same
     * flow a second time trips the assertion below.
     */
    private var started: Boolean = false

    private val assetSaver = SingleArticleAssetsSaver(context, newsCache, newsNetworking)

    data class Progress(val completed: Int, val failed: Int, val finished: Boolean, val remaining: Int)

    fun run(): Flow<Progress> = channelFlow {
        RAssert.INSTANCE.assertNoBlock(!started)
        started = true

        val progressCount = articleIds.size
        val remainingArticleIds = articleIds.toMutableList()
        val failedCount = Ref.IntRef()

        fun progress(finished: Boolean = false): Progress {
            // Completed covers both cached and freshly fetched articles: with 10 ids, 7 remaining
            // and 1 failed, completed is 10 - 7 - 1 = 2.
            return Progress(
                completed = progressCount - remainingArticleIds.size - failedCount.element,
                failed = failedCount.element,
                finished = finished,
                remaining = remainingArticleIds.size,
            )
        }

        while (remainingArticleIds.isNotEmpty()) {
            // This is sent before removing the next id, so the first report shows every article as
            // remaining, and a report with remaining 0 comes only from the final send.
            send(progress())
            val articleIdentification = remainingArticleIds.removeAt(0)

            val cachedArticle = newsCache.readArticle(articleIdentification)
            if (cachedArticle != null) {
                newsCache.markArticleForOffline(articleIdentification, sectionUrl = sectionUrl)
            } else {
                try {
                    val result = newsNetworking.articleFeedArticle(articleIdentification).valueOrThrow()
                    newsCache.keepArticleForOffline(articleIdentification, sectionUrl = sectionUrl, article = result.data)
                    assetSaver.cache(result.article, articleIdentification)
                } catch (exception: Exception) {
                    failedCount.element++
                    Log.error { "Error handling article $articleIdentification:" }
                    Log.error(exception)
                }
            }
        }

        try {
            expireSectionCached(articleIds, newsCache, sectionUrl)
        } catch (exception: Exception) {
            Log.error { "Error cleaning up after precaching section URL $sectionUrl" }
            Log.error(exception)
        }

        send(progress(finished = true))
    }
}
