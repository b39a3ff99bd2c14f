/*
 * Returns the news feed URL of the first tab whose identifier matches, or null if none does.
 */
package fi.selbenix.maggio.library

import fi.selbenix.maggio.library.model.TabConfiguration

public class NewsFeedUrlProvider(private val tabConfigs: Array<TabConfiguration>?) : (String) ->
    String? {
  public override operator fun invoke(identifier: String): String? =
      tabConfigs?.find { it?.identifier == identifier }?.newsFeedConfig?.url
}
