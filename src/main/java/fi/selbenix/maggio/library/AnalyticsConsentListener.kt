/*
 * Turns each privacy policy change into one CCPAOptOut analytics attribute. The IAB and US consent
 * strings are ignored.
 */
package fi.selbenix.maggio.library

import fi.selbenix.common.privacypolicy.PrivacyPolicyConsentListener
import fi.selbenix.maggio.library.event.LibraryAnalytics

public class AnalyticsConsentListener : PrivacyPolicyConsentListener {
  public override fun onPrivacyPolicyChanged(
    iabString: String,
    usString: String,
    acceptedKeys: List<String>
  ) {
    // The value is true only when no keys were accepted.
    LibraryAnalytics.addExternalAttributes(mapOf(Pair("CCPAOptOut", acceptedKeys.isEmpty())))
  }
}
