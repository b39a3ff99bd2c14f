/*
 * Looks up a tab's news feed client configuration by matching the feed URL.
 */
package fi.selbenix.maggio.library

import fi.selbenix.maggio.library.model.TabConfiguration
import fi.selbenix.maggio.library.news.configuration.NewsFeedClientConfiguration

public class NewsFeedClientConfigProvider(private val tabConfigs: Array<TabConfiguration>?) : (String)
    -> NewsFeedClientConfiguration? {
  /**
   * Returns null when there is no tab list or no URL matches. With duplicates, the first match
   * wins.
   */
  public override operator fun invoke(url: String): NewsFeedClientConfiguration? =
      tabConfigs?.find { it?.newsFeedConfig?.url == url }?.newsFeedConfig
}
