package fi.selbenix.maggio.library

import io.reactivex.functions.Function

/**
 * Wraps a function for use as an Rx [Function]; [classId] selects which helper applies it.
 */
public class MaggioStandaloneAppLambda0(private val classId: Int, private val function: (Any?) -> Any?) :
    Function<Any?, Any?> {
  /**
   * Ids 1 and 2 cast the result to a SingleSource or NewsArticleFeedArticle; any id other than 0
   * to 3 takes the last branch.
   */
  override fun apply(value: Any?): Any? = when (classId) {
    0 -> MaggioStandaloneApp.r8LambdaIboONlhGuj7po4x6i9RgiJLp9uc(function, value)
    1 -> ArticlePaywall.callSingleSourceFunction(function, value)
    2 -> ArticlePaywall.callArticleFunction(function, value)
    3 -> MaggioStandaloneApp.r8Lambda8P4smMhvEmDpCa3x7UssF4JUILo(function, value)
    else -> MaggioStandaloneApp.r8Lambda8qU4KyEjKvAnZMD9yI_qsbj6r_4(function, value)
  }
}
