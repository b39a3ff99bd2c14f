/*
 * Keeps an entry list that starts with one article and grows from an asynchronous source as the
 * reader nears the end. The fragment calls didShowEntryAt for every page shown, which launches at
 * most one nextBatch coroutine at a time in the given scope. Each non-empty result is appended,
 * and onEvent tells the pager which range was inserted. A batch that is empty after filtering ends
 * loading for good.
 */
package fi.selbenix.maggio.library.news

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * The swiper's entries in the order the article sequence script (news config "asjs") gives: the
 * opened article first, then each batch of nextBatch() once the reader is near the end. Script
 * members with no publisher id (ad slots) are left out, as the app has no source for slot ads,
 * and so are articles already in the list.
 */
class NewsArticleFragmentArticlesSequence(
    first: NewsArticleIdentification,
    private val source: NewsArticleSequenceSource,
    private val scope: CoroutineScope,
    private val swiperContent: ArticleSwiperContent,
    private val onEvent: (NewsArticleFragmentArticles.Event) -> Unit,
) : NewsArticleFragmentArticles {
    /**
     * The first entry has an empty section name.
     */
    private val entries = mutableListOf<NewsArticleFragmentArticles.SwiperEntry>(
        NewsArticleFragmentArticles.SwiperEntry.Article(first, "")
    )
    private var loading: Job? = null
    private var exhausted = false

    override val sections: List<TocViewEntry> = emptyList()
    override val managesAds = false

    override fun entries(): List<NewsArticleFragmentArticles.SwiperEntry> = entries

    override fun removeEntry(index: Int) {
        entries.removeAt(index)
        onEvent(NewsArticleFragmentArticles.Event.EntryRemoved(index))
    }

    /** Asks the script for more when the shown entry is one of the last two. */
    override fun didShowEntryAt(index: Int) {
        // For example, with 5 entries, index 3 loads more and index 2 does not; with a single
        // entry, index 0 always loads.
        if (index >= entries.size - 2) {
            loadMore()
        }
    }

    override fun tabIdForArticle(article: NewsArticle): String = swiperContent.tabIdForArticle(article)

    private fun loadMore() {
        // No new load once exhausted or while one is still running.
        if (exhausted || loading?.isActive == true) return
        loading = scope.launch {
            val added = source.nextBatch().mapNotNull { member ->
                member.publisherId?.let {
                    NewsArticleFragmentArticles.SwiperEntry.Article(
                        NewsArticleIdentification(it, member.contentHash),
                        member.topSectionName ?: "",
                    )
                }
            }.filter { candidate ->
                entries.none { (it as? NewsArticleFragmentArticles.SwiperEntry.Article)?.article == candidate.article }
            }.distinctBy { it.article }
            // A batch made only of ad slots or duplicates also ends the sequence.
            if (added.isEmpty()) {
                exhausted = true
                return@launch
            }
            // For example, 4 entries plus 3 added reports the range 4 until 7.
            val start = entries.size
            entries.addAll(added)
            onEvent(NewsArticleFragmentArticles.Event.EntriesAdded(start until entries.size))
        }
    }
}
