/*
 * Turns a news article into a feed article by chaining a paywall check and a mapper onto the
 * networking Single.
 */
package fi.selbenix.maggio.library

import fi.selbenix.maggio.library.news.NewsArticle
import fi.selbenix.maggio.library.news.NewsArticleFeedArticle
import io.reactivex.Single
import io.reactivex.SingleSource

public object ArticlePaywall : (NewsArticle) -> Single<NewsArticleFeedArticle> {
  /**
   * This is a cast with no check, so a function returning anything else throws ClassCastException.
   */
  public fun callSingleSourceFunction(function: (Any?) -> Any?, value: Any?): SingleSource<*> =
      function(value) as SingleSource<*>

  public fun callArticleFunction(function: (Any?) -> Any?, value: Any?): NewsArticleFeedArticle =
      function(value) as NewsArticleFeedArticle

  /**
   * Nothing runs until subscription. The check is built around the article and receives the
   * networking value, and its result goes through ArticlePaywallMapper.
   */
  public override operator fun invoke(it: NewsArticle): Single<NewsArticleFeedArticle> =
      Provider.newsNetworking.single.flatMap(ArticlePaywallCheck(it)).map(ArticlePaywallMapper)
}
