/*
 * Data holder grouping news items under a section title.
 */
package fi.selbenix.maggio.library.news

data class NewsItemSection(
    val title: String,
    val articles: List<NewsItem>,
)
