/*
 * Waits until every feed provider has reported an update, then reads each feed's content file on
 * the file-system executor and emits the loaded strings once through a Single. init collects each
 * provider's feedUpdated flow on the main scope and passes every emission to onNewsFeedUpdated,
 * which records the feed by URL. When the map holds one entry per provider, the files are read in
 * provider order, the collectors are cancelled and the subject succeeds. update triggers all
 * providers and returns that same subject.
 */
package fi.selbenix.maggio.library.localnews

import fi.selbenix.common.ExecutorPool
import fi.selbenix.common.Helpers
import fi.selbenix.common.Log
import fi.selbenix.common.Scopes
import fi.selbenix.common.coroutines.launchWithOuterScope
import fi.selbenix.maggio.library.news.NewsFeed
import fi.selbenix.maggio.library.news.NewsFeedParser
import fi.selbenix.maggio.library.news.NewsFeedProvider
import io.reactivex.Single
import io.reactivex.subjects.SingleSubject

import java.io.File

import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach

class FeedsUpdateTracker(private val feedProviders: List<NewsFeedProvider>) {

    private val fsExecutor = ExecutorPool.getFsExecutor()

    /**
     * SingleSubject replays its one value to later subscribers and ignores onSuccess calls after
     * the first.
     */
    private val single: SingleSubject<List<String>> = SingleSubject.create()
    /**
     * Keyed by URL, so a repeated update from one feed replaces its entry instead of raising the
     * count.
     */
    private val updatedFeeds = LinkedHashMap<String, NewsFeed>()

    private var jobs: List<Job>

    /**
     * Cancelling on the main scope, where the collectors were launched, stops further updates once
     * the result has been produced.
     */
    private fun removeAsListener() = launchWithOuterScope(Scopes.main) {
        jobs.forEach { it.cancel() }
        jobs = emptyList()
    }

    fun onNewsFeedUpdated(url: String, feed: NewsFeed?) {
        val emptyFeed = NewsFeedParser.emptyFeed(url)
        // A null feed is stored as an empty feed, so a failed provider still counts toward
        // completion.
        val newsFeed = feed ?: emptyFeed
        updatedFeeds.put(url, newsFeed)
        // Example: with three providers, the first two updates only log progress, and the third
        // starts the disk read.
        if (updatedFeeds.size == feedProviders.size) {
            fsExecutor.execute {
                val data = ArrayList<String>()
                // Going through the providers rather than the map keeps provider order; feeds
                // without a content file or with an unreadable file are skipped.
                feedProviders.forEach {
                    var fileData : String? = null
                    val updatedFeed = updatedFeeds[it.url]
                    if (updatedFeed != null) {
                        val feedDataFile = updatedFeed.contentFilePath
                        if (feedDataFile != null) {
                            fileData = Helpers.loadStringFromDisk(File(feedDataFile) )
                            if (fileData == null) {
                                Log.warn("LocalNews: Data for feed @" + feedDataFile + " couldn't be loaded")
                            }
                        } else {
                            Log.warn("LocalNews: Feed doesn't have content file")
                        }
                    }

                    fileData?.let { data.add(it) }
                }

                // An empty list is still emitted as a success, not as an error.
                if (data.isEmpty() ) {
                    Log.warn("LocalNews: Data for feeds couldn't be loaded")
                }

                removeAsListener()
                Log.debug("LocalNews: data size " + data.size)
                single.onSuccess(data)
            }
        } else {
            Log.debug("LocalNews: waiting for feeds to finish, completed: " + updatedFeeds.size + " of " + feedProviders.size)
        }
    }

    init {
        jobs = feedProviders.map {
            it.feedUpdated
                    .onEach { feed -> onNewsFeedUpdated(it.url, feed) }
                    .launchIn(Scopes.main)
        }
    }

    fun update(): Single<List<String>> {
        feedProviders.forEach {
            // Results arrive later through the feedUpdated flows collected in init, not from this
            // call.
            it.update()
        }
        return  single
    }
}
