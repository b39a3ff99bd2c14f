/*
 * Hands an analytics context provider to UrlAnalyticsDecoratorHolder, which configures the URL
 * analytics decorator. This lets the setup step be passed as a function.
 */
package fi.selbenix.maggio.library

import fi.selbenix.common.analytics.UrlAnalyticsDecoratorHolder
import fi.selbenix.common.interfaces.AnalyticsContextProvider

public object UrlAnalyticsConfigurer : (AnalyticsContextProvider) -> Unit {
  public override operator fun invoke(analyticsContextProvider: AnalyticsContextProvider): Unit =
      UrlAnalyticsDecoratorHolder.configureUrlAnalyticsDecorator(analyticsContextProvider)
}
