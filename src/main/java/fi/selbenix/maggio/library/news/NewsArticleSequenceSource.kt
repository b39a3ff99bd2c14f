package fi.selbenix.maggio.library.news

/** Gives the article swiper its articles batch by batch, in the order they are swiped to. */
interface NewsArticleSequenceSource {
    /** The next articles (or ad slots) after those already given; empty when there are no more. */
    suspend fun nextBatch(): List<NewsArticleSequenceMember>
}
