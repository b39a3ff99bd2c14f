package fi.selbenix.maggio.library.news

/**
 * The articles an article swiper pages through, with their table of contents. sectionFeedJsonPath
 * is the file of the section feed the swiper was opened from (for the sequence script), and
 * feedUrlToTabId names the tab of each feed the articles come from.
 */
class ArticleSwiperContent(
    val articles: List<NewsArticle>,
    val sections: List<TocViewEntry> = emptyList(),
    val sectionFeedJsonPath: String? = null,
    private val feedUrlToTabId: Map<String, String> = emptyMap(),
) {
    /** The tab whose feed holds the article; empty when it came from no known tab. */
    fun tabIdForArticle(article: NewsArticle): String =
        article.sourceFeedUrl?.let { feedUrlToTabId[it] } ?: ""
}
