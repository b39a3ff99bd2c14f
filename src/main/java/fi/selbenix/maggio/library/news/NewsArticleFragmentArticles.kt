package fi.selbenix.maggio.library.news

import fi.selbenix.common.rx.valueOrThrow
import fi.selbenix.maggio.library.Provider

interface NewsArticleFragmentArticles {
    sealed class Event {
        object StateUpdated : Event()

        data class EntriesAdded(val indexes: IntRange) : Event()

        data class EntryRemoved(val index: Int) : Event()
    }

    sealed class SwiperEntry {
        data class Article(
            val article: NewsArticleIdentification,
            val topSectionName: String,
        ) : SwiperEntry()

        data class SlotAd(val slotName: String) : SwiperEntry()
    }

    val sections: List<TocViewEntry>

    fun entries(): List<SwiperEntry>
    fun removeEntry(index: Int)

    /**
     * Handle report that the entry at given position was shown.
     */
    fun didShowEntryAt(index: Int)

    fun tabIdForArticle(article: NewsArticle): String

    val managesAds: Boolean
}

/**
 * Nothing here catches a failed fetch; it reaches the caller through valueOrThrow.
 */
suspend fun NewsArticleFragmentArticles.SwiperEntry.Article.articleFeedArticle(): NewsArticleFeedArticle {
    val networking = Provider.newsNetworking.value()

    return networking.articleFeedArticle(article.publisherId, article.contentHash)
        .map { NewsArticleFeedArticle(it) }
        .valueOrThrow()
}

val NewsArticleFragmentArticles.SwiperEntry.article
    get() = when (this) {
        is NewsArticleFragmentArticles.SwiperEntry.Article -> this
        is NewsArticleFragmentArticles.SwiperEntry.SlotAd -> null
    }

val NewsArticleFragmentArticles.SwiperEntry.slotAd
    get() = when (this) {
        is NewsArticleFragmentArticles.SwiperEntry.Article -> null
        is NewsArticleFragmentArticles.SwiperEntry.SlotAd -> slotName
    }

val NewsArticleFragmentArticles.SwiperEntry.isSlotAd
    get() = slotAd != null

/**
 * Return index of article if found from given collection
 */
fun NewsArticleFragmentArticles.articleIndex(predicate: (NewsArticleIdentification) -> Boolean): Int? {
    // Starts at -1 so the first entry gets 0. Every entry is counted, ads included, so the result
    // equals the entry's position in entries().
    var index = -1
    for (entry in entries()) {
        when (entry) {
            is NewsArticleFragmentArticles.SwiperEntry.Article -> {
                ++index

                if (predicate(entry.article)) {
                    return index
                }
            }
            is NewsArticleFragmentArticles.SwiperEntry.SlotAd -> {
                // Slot ads take a position too. For [A, B, Ad, C], matching B gives 1, and matching
                // C gives 3.
                ++index
            }
        }
    }

    return null
}

/**
 * Return index of article if found from given collection
 */
fun NewsArticleFragmentArticles.articleIndex(articleId: NewsArticleIdentification): Int? =
    articleIndex { it == articleId }

/**
 * Return index of article if found from given collection
 */
fun NewsArticleFragmentArticles.articleIndex(article: NewsArticle): Int? =
    articleIndex { it.publisherId == article.publisherId && it.contentHash == article.contentHash }

/**
 * Slot ad entries return null without any network request.
 */
suspend fun NewsArticleFragmentArticles.SwiperEntry.articleFeedArticle(): NewsArticleFeedArticle? =
    article?.articleFeedArticle()
