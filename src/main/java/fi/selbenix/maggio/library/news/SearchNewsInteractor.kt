/*
 * Turns search text into a feed URL, asks a shared factory for a temporary feed provider for that
 * URL, and republishes that provider's updates as SearchResult values on a subject. Each update
 * call replaces the current provider. Older providers keep their listeners, but those listeners
 * drop updates, so only the latest search reaches subscribers. The subject keeps no history, so
 * subscribers see only results emitted after they subscribe.
 */
package fi.selbenix.maggio.library.news

import io.reactivex.Observable
import io.reactivex.subjects.PublishSubject

class SearchNewsInteractor(urlTemplate: String, private val id: String?) : NewsFeedProviderImpl.NewsFeedUpdateListener {
    private val urlProvider: SearchFeedURLProvider
    private var currentSearchResultFeedProvider: NewsFeedProviderImpl? = null
    private val skipLayoutSubject: PublishSubject<SearchResult>
    private val feedProviderFactory: NewsFeedProviderFactory?

    data class SearchResult(val feed: NewsFeed?)

    init {
        urlProvider = SearchFeedURLProvider(urlTemplate)
        feedProviderFactory = NewsFeedProviderFactoryHolder.factory
        skipLayoutSubject = PublishSubject.create()
    }

    override fun onNewsFeedUpdated(url: String, feed: NewsFeed?) {
        skipLayoutSubject.onNext(SearchResult(feed))
    }

    /**
     * Fetches fresh results from the newsfeed
     */
    fun refresh() {
        // Does nothing until an update call has obtained a provider.
        currentSearchResultFeedProvider?.update()
    }

    /**
     * Updates the results with new search result
     */
    fun update(text: String) {
        // A text that yields no URL leaves the previous provider and its results in place.
        val searchUrl = urlProvider.getUrl(text) ?: return
        feedProviderFactory?.getTemporalFeedProvider(searchUrl, id)?.also { provider ->
            currentSearchResultFeedProvider = provider
            provider.addListener(object : NewsFeedProviderImpl.NewsFeedUpdateListener {
                override fun onNewsFeedUpdated(url: String, feed: NewsFeed?) {
                    // Filters out late updates from providers that an earlier search created.
                    if (provider === currentSearchResultFeedProvider) {
                        this@SearchNewsInteractor.onNewsFeedUpdated(url, feed)
                    }
                }
            })
            provider.update()
        }
    }

    /**
     * Returns a new search result when it's fetched from the newsfeed
     */
    val contentAvailable: Observable<SearchResult>
        get() = skipLayoutSubject
}
