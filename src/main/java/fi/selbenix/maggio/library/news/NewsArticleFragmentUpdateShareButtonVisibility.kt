/*
 * Fetches the feed version of the fragment's current article and passes it to the share button
 * update.
 */
package fi.selbenix.maggio.library.news

import fi.selbenix.common.Log
import fi.selbenix.common.rx.subscribeBy
import fi.selbenix.maggio.library.Provider

suspend fun NewsArticleFragment.updateShareButtonVisibility() {
    val article: NewsArticle = currentArticle() ?: return
    // Without an available networking instance, nothing is fetched and the button is left as it
    // is.
    val networking = Provider.newsNetworking.value ?: return

    networking.articleFeedArticle(article)
        .map { NewsArticleFeedArticle(it) }
        .subscribeBy({ error ->
            Log.warn("Failed to fetch article for $article: $error")
            // A failed fetch still updates the button, passing null.
            updateShareButton(null)
        }) { articleFeedArticle ->
            updateShareButton(articleFeedArticle)
        }
}
