/*
 * Precaches news articles for offline reading across every configured feed URL and reports
 * combined progress as a flow. The public cache starts one concurrent job per URL; each job gets a
 * provider for its URL, starts its update on the main scope, waits for the first updated feed and
 * hands the article identifications to SectionOfflineArticlesPrecacher. Each section's reports go
 * into a shared ProgressTracker, and every report emits a fresh combined total.
 */
package fi.selbenix.maggio.library.news.cache

import android.content.Context
import fi.selbenix.common.Scopes
import fi.selbenix.maggio.library.news.NewsArticleIdentification
import fi.selbenix.maggio.library.news.NewsFeedProvider
import fi.selbenix.maggio.library.news.NewsNetworking
import java.net.URL
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.channelFlow
import kotlinx.coroutines.flow.firstOrNull
import kotlinx.coroutines.launch

class ManualNewsOfflinePrecacher(
    private val context: Context,
    private val newsCache: NewsCache,
    private val newsNetworking: NewsNetworking,
    private val providerFactory: (URL) -> NewsFeedProvider?,
    private val newsFeedUrls: () -> Collection<URL>
) {

    /**
     * Keeps only the latest report per URL, so a newer report replaces the older one instead of
     * adding to it; synchronized because section jobs report concurrently.
     */
    class ProgressTracker {
        private val sections = LinkedHashMap<URL, SectionCacheProgress>()

        @Synchronized
        fun handleSectionCacheProgress(sectionCacheProgress: SectionCacheProgress) {
            sections[sectionCacheProgress.url] = sectionCacheProgress
        }

        @Synchronized
        fun progress(): CacheProgress {
            // Sums each section's latest report, e.g. sections at 3 of 10 and 5 of 8 give
            // completed 8, total 18; updatedSections holds every URL that has reported, failed
            // ones included.
            return sections.values.fold(initial = CacheProgress.zero) { acc, progress ->
                acc.copy(
                    total = acc.total + progress.total,
                    completed = acc.completed + progress.completed,
                    failed = acc.failed + progress.failed,
                    failedSections = acc.failedSections + (if (progress.sectionFailed) 1 else 0),
                    updatedSections = acc.updatedSections + progress.url
                )
            }
        }
    }

    data class CacheProgress(
        val total: Int,
        val completed: Int,
        val failed: Int,
        val failedSections: Int,
        val updatedSections: Set<URL>
    ) {
        companion object {
            val zero = CacheProgress(0, 0, 0, 0, emptySet())
        }
    }

    data class SectionCacheProgress(
        val total: Int,
        val completed: Int,
        val failed: Int,
        val sectionFailed: Boolean,
        val url: URL
    )

    suspend fun cache(): Flow<CacheProgress> {
        return channelFlow {
            val progress = ProgressTracker()
            // One async child per URL; awaitAll keeps the flow open until every section's flow
            // completes.
            newsFeedUrls.invoke().map { url ->
                async {
                    cache(url).collect { sectionProgress ->
                        progress.handleSectionCacheProgress(sectionProgress)
                        send(progress.progress())
                    }
                }
            }.awaitAll()
        }
    }

    private suspend fun cache(url: URL): Flow<SectionCacheProgress> {
        return channelFlow {
            // A URL with no provider ends its flow without emitting, so it never shows up in the
            // combined progress.
            val provider = providerFactory.invoke(url) ?: return@channelFlow
            // The update runs in a separate scope, and its result arrives through feedUpdated
            // below.
            Scopes.main.launch {
                provider.update()
            }

            send(SectionCacheProgress(0, 0, 0, false, url))
            // Takes only the first feed emitted; null if feedUpdated completes without emitting.
            val feed = provider.feedUpdated.firstOrNull()

            if (feed != null) {
                SectionOfflineArticlesPrecacher(
                    context,
                    feed.articles.orEmpty().map { NewsArticleIdentification(it.publisherId, it.contentHash) },
                    newsCache,
                    newsNetworking,
                    url
                ).run().collect { p ->
                    send(SectionCacheProgress(p.completed + p.failed + p.remaining, p.completed, p.failed, false, url))
                }
            } else {
                // No feed could be loaded, so the whole section counts as failed
                send(SectionCacheProgress(0, 0, 0, true, url))
            }
        }
    }

}
