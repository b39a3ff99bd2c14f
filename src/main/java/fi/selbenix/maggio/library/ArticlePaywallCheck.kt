/*
 * An RxJava flatMap-style step: given the networking once it is at hand, it returns the single
 * that fetches the feed data of the one article given at construction.
 */
package fi.selbenix.maggio.library

import fi.selbenix.maggio.library.news.NewsArticle
import fi.selbenix.maggio.library.news.NewsNetworking
import fi.selbenix.maggio.library.news.NewsNetworkingArticleData
import io.reactivex.SingleSource
import io.reactivex.functions.Function

/**
 * Fetches the full feed article of a section article, whose access entitlements the paywall reads.
 */
class ArticlePaywallCheck(private val article: NewsArticle) : Function<NewsNetworking, SingleSource<NewsNetworkingArticleData>> {
    override fun apply(networking: NewsNetworking): SingleSource<NewsNetworkingArticleData> =
        networking.articleFeedArticle(article)
}
