/*
 * Converts the Rx stream of news feeds into a coroutine Flow of feed URLs, each paired with the
 * identifications of its eligible articles. Feed lists are normalized, deduplicated and debounced
 * on the Rx side, then emitted into a shared flow that replays the latest list, which the returned
 * flow relays.
 */
package fi.selbenix.maggio.library.news.cache

import fi.selbenix.common.Scopes
import fi.selbenix.common.rx.subscribeBy
import fi.selbenix.maggio.library.news.NewsArticleIdentification
import fi.selbenix.maggio.library.news.NewsFeedsUpdatesObserver
import java.net.URL
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.onCompletion
import kotlinx.coroutines.launch

internal fun articleIdsFlow(
    newsFeedsUpdatesObserver: NewsFeedsUpdatesObserver,
    offlinesOnly: Boolean,
): Flow<List<Pair<URL, List<NewsArticleIdentification>>>> {
    val subject = MutableSharedFlow<List<Pair<URL, List<NewsArticleIdentification>>>>(replay = 1)
    // Sorting by URL lets distinctUntilChanged treat the same feeds arriving in a different order
    // as unchanged. A list is passed on only after 5 seconds pass with no newer one. It is emitted
    // from a coroutine on the main scope because emit suspends.
    fun subscribeFeeds() =
        newsFeedsUpdatesObserver.getFeedsObservable()
            .map { list -> list.sortedBy { it.url } }
            .map { feeds ->
                feeds
                    .mapNotNull { feed ->
                        val url = feed.url?.let(::URL) ?: return@mapNotNull null
                        // Feeds lacking a URL or an article list are dropped, and articles with an
                        // externalBrowserUrl are left out of the rest.
                        url to
                            (feed.articles?: return@mapNotNull null)
                                .filter { it.externalBrowserUrl == null }
                                .run {
                                    if (offlinesOnly) {
                                        filter { it.offlineEnabled }
                                    } else {
                                        this
                                    }
                                }
                                .map { NewsArticleIdentification(it.publisherId, it.contentHash) }
                    }
            }
            .distinctUntilChanged()
            .debounce(5, TimeUnit.SECONDS)
            .subscribeBy(
                onNext = { Scopes.main.launch { subject.emit(it) } },
            )
    // The Rx subscription lives as long as the returned flow is being collected
    return flow {
        // Every collection starts its own Rx subscription, and all of them emit into the same
        // subject.
        val disposable = subscribeFeeds()
        // The shared flow never completes, so onCompletion runs only when the collector is
        // cancelled or fails.
        emitAll(subject.asSharedFlow().onCompletion { disposable.dispose() })
    }
}
