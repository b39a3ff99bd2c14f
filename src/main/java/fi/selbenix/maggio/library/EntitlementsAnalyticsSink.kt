/*
 * Passes entitlement analytics data unchanged to library analytics as external attributes.
 */
package fi.selbenix.maggio.library

import fi.selbenix.maggio.library.event.LibraryAnalytics

public object EntitlementsAnalyticsSink : (Map<String, Any?>) -> Unit {
  public override operator fun invoke(analyticsData: Map<String, Any?>): Unit =
      LibraryAnalytics.addExternalAttributes(analyticsData)
}
