/*
 * Builders for feed tests. They make a driver factory as the app does, index feed items as the
 * parser leaves them, build articles and banner ads from a few fields, and walk a display item
 * tree to collect its items and texts.
 */
package fi.selbenix.maggio.library.n3k

import fi.selbenix.ads.NormalClock
import fi.selbenix.editions.internal.util.LocaleContextHolder
import fi.selbenix.maggio.library.news.DateFormatter
import fi.selbenix.maggio.library.news.NewsArticle
import fi.selbenix.maggio.library.news.NewsArticleDateFormatter
import fi.selbenix.maggio.library.news.NewsItem
import fi.selbenix.maggio.library.news.banner.NewsBannerAd
import fi.selbenix.maggio.library.news.model.NewsPhoto
import org.robolectric.RuntimeEnvironment
import java.util.UUID

/** The driver factory as the app makes it, once the app's locale is set up as AppSetup does. */
internal fun driverFactory(savedArticles: SavedArticles = SavedArticles()): DriverFactory {
    // Repeated on every call, so no test depends on another having configured it first.
    LocaleContextHolder.configure(RuntimeEnvironment.getApplication(), null)
    return DriverFactory(NewsArticleDateFormatter(DateFormatter(true)), NormalClock(), TypefaceMetrics(), savedArticles)
}

/** Feed items in feed order, indexed and with their JSON values as the feed parser leaves them. */
internal fun feedItems(vararg items: NewsItem): List<NewsItem> = items.toList().onEachIndexed { index, item ->
    (item as? NewsArticle)?.originalIndex = index
}

/**
 * Each call gets a new random id, so tests tell articles apart by publisherId. An image URL
 * becomes one gallery holding one photo. rawValues holds publisher_id and title, plus summary only
 * when one is given, because listOfNotNull drops the null pair.
 */
internal fun article(
    publisherId: String,
    title: String,
    style: String,
    parent: String? = null,
    collectionTitle: String? = null,
    summary: String? = null,
    imageUrl: String? = null,
) = NewsArticle(
    id = UUID.randomUUID().toString(),
    publisherId = publisherId,
    title = title,
    layoutStyle = style,
    parent = parent,
    collectionTitle = collectionTitle,
    photoGalleries = imageUrl?.let { listOf(listOf(NewsPhoto(it, null, null, null, true, null, false))) },
).also { article ->
    article.rawValues = listOfNotNull("publisher_id" to publisherId, "title" to title, summary?.let { "summary" to it }).toMap()
}

/**
 * The id must be a valid UUID string, or fromString throws.
 */
internal fun bannerAd(id: String) = NewsBannerAd("google", "{}", UUID.fromString(id))

/** Every display item in a tree, depth first. */
internal fun DisplayItem.flattened(): List<DisplayItem> =
    listOf(this) + ((this as? DisplayItem.Styling)?.children?.flatMap { it.flattened() } ?: emptyList())

/**
 * The tree's text items in the same depth-first order, as plain strings.
 */
internal fun DisplayItem.texts(): List<String> =
    flattened().filterIsInstance<DisplayItem.Text>().map { it.spannableString.toString() }
