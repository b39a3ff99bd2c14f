/*
 * Fetches a news feed through a shared download queue and gives the listener either a freshly
 * parsed feed or the cached one. Construction registers this object as the download's listener and
 * starts loading the cache, and download requests wait for that load before queueing. On
 * completion, work moves to the file-system executor. There an accepted response is optionally
 * merged and transformed, then parsed and saved with its ETag. Rejected or failed responses report
 * the cached feed instead.
 */
package fi.selbenix.maggio.library.news

import fi.selbenix.common.ExecutorPool
import fi.selbenix.common.Log
import fi.selbenix.common.interfaces.IUrlDownloadQueue
import fi.selbenix.common.rx.ignoreDisposable
import fi.selbenix.common.rx.subscribeBy
import fi.selbenix.common.urldownload.URLDownload
import io.reactivex.Single
import io.reactivex.schedulers.Schedulers
import io.reactivex.subjects.SingleSubject
import java.net.HttpURLConnection
import java.util.concurrent.Executor

/**
 * Downloads the news feed, optionally merges and transforms it, and stores the result in the feed cache.
 */
class NewsFeedDownloader(
        private val downloadQueue: IUrlDownloadQueue,
        private val feedDownload: URLDownload,
        internal val feedCache: NewsFeedCache,
        private val listener: Listener,
        private val mergeCaller: Single<MergeCaller>?,
        private val listenerExecutor: Executor,
        internal val feedTransFormer: FeedTransformer?,
        internal val feedId: String?,
        private val cacheCallbackExecutor: Executor = ExecutorPool.cpuExecutor,
        private val fsExecutor: Executor = ExecutorPool.fsExecutor,
        private val authTokenProvider: () -> String?
) : URLDownload.Listener() {

    interface Listener {
        fun onNewsFeedDownloaded(feed: NewsFeed?)
    }

    /**
     * A SingleSubject keeps its success, so downloads requested before the cache loads wait, and
     * later ones proceed at once.
     */
    private val feedCacheLoaded: SingleSubject<Unit> = SingleSubject.create()

    init {
        feedDownload.setListener(this)
        feedCache.load(cacheCallbackExecutor) {
            // A cached feed is reported up front only when a stored ETag exists too.
            if (feedCache.cachedResponseEtag != null && feedCache.cachedFeed != null) {
                notifyListener(feedCache.cachedFeed)
            }
            feedCacheLoaded.onSuccess(Unit)
        }
    }

    internal fun notifyListener(feed: NewsFeed?) {
        listenerExecutor.execute { listener.onNewsFeedDownloaded(feed) }
    }

    private fun handleCompletion(wasSuccessful: Boolean, download: URLDownload) {
        // Only 200 and 206 count as new content; any other status, such as 304, reports the cached
        // feed.
        if (wasSuccessful && (download.httpStatusCode == HttpURLConnection.HTTP_OK || download.httpStatusCode == HttpURLConnection.HTTP_PARTIAL)) {
            try {
                val response = download.responseAsUTF8String
                // Without a mergeCaller, the raw response passes straight through as a Single.
                val mergedSingle = mergeCaller
                        ?.flatMap { it.tryMerge(response) }
                        ?: run { Log.debug("No mergeCaller found in NewsFeedDownloader, using feed as-is"); Single.just(response) }
                // Parsing and saving run on fsExecutor whatever thread the merge completes on.
                mergedSingle.observeOn(Schedulers.from(fsExecutor)).subscribeBy({ error ->
                    Log.error("Unexpected error from MergeCaller: $error")
                    notifyListener(feedCache.cachedFeed)
                }, { feedData ->
                    val feed = feedTransFormer?.transform(feedData, feedId) ?: feedData
                    try {
                        val newFeed = NewsFeedParser.parseNewsFeed(feed)
                        // The listener gets the value save returns, not newFeed itself.
                        val newFeedData = feedCache.save(newFeed, feedData, feed, download.etag)
                        notifyListener(newFeedData)
                    } catch (exception: Exception) {
                        Log.error(exception)
                        notifyListener(feedCache.cachedFeed)
                    }
                })
            } catch (exception: Exception) {
                Log.error(exception)
                notifyListener(feedCache.cachedFeed)
            }
        } else {
            notifyListener(feedCache.cachedFeed)
        }
    }

    private fun performDownload(prioritizeDownload: Boolean) {
        // The token is read on each download, so a changed or removed token applies to the next
        // request.
        authTokenProvider()?.let { token ->
            feedDownload.setBearerToken(token)
        } ?: run {
            feedDownload.setRequestHeader("Authorization", null)
        }
        if (prioritizeDownload) {
            downloadQueue.prioritizeDownloadWithCancellationOfPreviousInstances(feedDownload)
        } else {
            downloadQueue.queueDownload(feedDownload)
        }
    }

    fun download(prioritizeDownload: Boolean) {
        // This callback fires on either outcome of the cache-load subject, so a download never
        // starts before the cache is ready.
        feedCacheLoaded.subscribe { _, _ ->
            performDownload(prioritizeDownload)
        }.ignoreDisposable()
    }

    override fun onCompletion(download: URLDownload, wasSuccessful: Boolean, error: Exception?) {
        // Completion handling, including reading the response body, runs on fsExecutor.
        fsExecutor.execute { handleCompletion(wasSuccessful, download) }
    }
}
