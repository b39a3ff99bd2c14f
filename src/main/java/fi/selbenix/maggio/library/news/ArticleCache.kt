/*
 * Holds fetched articles in insertion order, so that the size and age limits can both evict from
 * the oldest end.
 */
package fi.selbenix.maggio.library.news

/**
 * NewsNetworking's short-lived memory cache of fetched articles, keyed by publisher id and content
 * hash. Not thread-safe: NewsNetworking guards it with its lock.
 */
class ArticleCache {
    data class CacheKey(val publisherId: String, val contentHash: String)

    /** time is when the article was stored, on the clock NewsNetworking passes to the purge. */
    data class CachedArticle(val time: Long, val article: NewsNetworkingArticleData)

    // Insertion order, so the oldest entries come first.
    private val articles = LinkedHashMap<CacheKey, CachedArticle>()

    fun store(key: CacheKey, article: CachedArticle) {
        // Removed first so that a stored-again article counts as the newest.
        articles.remove(key)
        articles[key] = article
    }

    /**
     * Returns null when the key is absent. A lookup neither checks the entry's age nor moves it to
     * the newest position.
     */
    fun article(key: CacheKey): CachedArticle? = articles[key]

    /** Drops the oldest entries until at most maxCount remain. */
    fun limitSize(maxCount: Int) {
        // Values are iterated in insertion order, so the oldest entries are removed first. For
        // example, five entries with maxCount 3 lose the first two. A maxCount of 0 or less
        // empties the cache.
        val iterator = articles.values.iterator()
        while (articles.size > maxCount && iterator.hasNext()) {
            iterator.next()
            iterator.remove()
        }
    }

    fun removeArticlesOlderThan(maxAgeMs: Long, now: Long) {
        // An entry's age is measured against the caller's now. An entry exactly maxAgeMs old is
        // kept, and the remaining entries keep their order.
        articles.values.removeAll { now - it.time > maxAgeMs }
    }
}
