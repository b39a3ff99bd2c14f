/*
 * A callback that takes a news networking instance, fetches the article's feed entry and puts that
 * entry's article into the fragment's top bar.
 */
package fi.selbenix.maggio.library.news

import fi.selbenix.common.Log
import fi.selbenix.common.rx.subscribeBy

class TopBarSectionArticleLoader(
    private val article: NewsArticle,
    private val fragment: NewsArticleFragment,
) : (NewsNetworking) -> Unit {
    override fun invoke(newsNetworking: NewsNetworking) {
        // Errors are only logged, so the top bar is left unchanged.
        newsNetworking.articleFeedArticle(article)
            .map { it.article }
            .subscribeBy({ error ->
                Log.warn("Failed to fetch article for $article: $error")
            }) { articleFeedArticle ->
                fragment.updateTopBarWithArticle(articleFeedArticle)
            }
    }
}
