package fi.selbenix.maggio.library.news

/**
 * One line of the article swiper's contents: a tab (level 0) or a titled section of it (level 1),
 * with the one-based position of its first article.
 */
data class TocViewEntry(
    val title: String,
    val level: Int,
    val index: Int,
)
