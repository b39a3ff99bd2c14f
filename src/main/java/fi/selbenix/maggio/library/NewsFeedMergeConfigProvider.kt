/*
 * Finds a tab by identifier and returns the merge configuration of its news feed.
 */
package fi.selbenix.maggio.library

import fi.selbenix.maggio.library.model.TabConfiguration
import fi.selbenix.maggio.library.news.configuration.NewsFeedMergeConfiguration

public class NewsFeedMergeConfigProvider(private val tabConfigs: Array<TabConfiguration>?) : (String)
    -> NewsFeedMergeConfiguration? {
  /**
   * Only the first tab with the identifier is used. A missing tab list, feed config or merge
   * config yields null.
   */
  public override operator fun invoke(identifier: String): NewsFeedMergeConfiguration? =
      tabConfigs?.find { it?.identifier == identifier }?.newsFeedConfig?.mergeConfig
}
