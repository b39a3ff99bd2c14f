/*
 * A stateless RxJava map step that unwraps fetched article data into its article; being an object,
 * one shared instance serves all streams.
 */
package fi.selbenix.maggio.library

import fi.selbenix.maggio.library.news.NewsArticleFeedArticle
import fi.selbenix.maggio.library.news.NewsNetworkingArticleData
import io.reactivex.functions.Function

/**
 * The feed article out of the fetched article data.
 */
object ArticlePaywallMapper : Function<NewsNetworkingArticleData, NewsArticleFeedArticle> {
    override fun apply(data: NewsNetworkingArticleData): NewsArticleFeedArticle = data.article
}
