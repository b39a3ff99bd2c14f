/*
 * Rewrites a news image URL through ScaledImageUrlProvider in FIT mode, bounded by the screen size
 * given at construction.
 */
package fi.selbenix.maggio.library

import fi.selbenix.common.IntSize
import fi.selbenix.common.ui.ScaledImageUrlProvider

public class ScaledNewsImageUrlProvider(private val maxScreenSize: IntSize) : (String) -> String {
  public override operator fun invoke(url: String): String = ScaledImageUrlProvider.scaledImageUrl(
      url, maxScreenSize, 1, ScaledImageUrlProvider.ScaledImageMode.FIT
      )
}
