/*
 * Exposes one feed's URL, its latest value and a flow of new values; preload and update make new
 * values arrive.
 */
package fi.selbenix.maggio.library.news

import kotlinx.coroutines.flow.Flow

/**
 * One news feed: its address, the feed as last read, and each newly read feed as it comes
 * (NewsFeedProviderImpl). preload posts the cached feed, update downloads it again.
 */
interface NewsFeedProvider {
    val url: String
    val feed: NewsFeed?
    val feedUpdated: Flow<NewsFeed?>

    fun preload()

    fun update()
}
