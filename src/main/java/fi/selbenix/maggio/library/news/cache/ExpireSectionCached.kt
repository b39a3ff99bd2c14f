/*
 * Runs the two cache steps in order: the section's offline marks are narrowed to articleIds first,
 * so the articles it dropped can be deleted in the same pass.
 */
package fi.selbenix.maggio.library.news.cache

import fi.selbenix.maggio.library.news.NewsArticleIdentification
import java.net.URL

/**
 * The section keeps offline only the articles it still lists; articles and assets that nothing
 * keeps any more are then deleted.
 */
suspend fun expireSectionCached(articleIds: Collection<NewsArticleIdentification>, newsCache: NewsCache, sectionUrl: URL) {
    newsCache.unmarkOffline(sectionUrl, articleIds)
    newsCache.deleteOrphanedArticles()
}
