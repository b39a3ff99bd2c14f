/*
 * Describes which paywall or meter element an article screen should show, with the texts and HTML
 * asset files it needs.
 */
package fi.selbenix.maggio.library.news.paywall

import fi.selbenix.maggio.library.paywall.AssetPackHtmlFile

data class ViewModel(
    val state: State,
    val meterStripText: String? = null,
    val meterStripGetAccessText: String? = null,
    val meterOverlayFile: AssetPackHtmlFile? = null,
    val paywallFile: AssetPackHtmlFile? = null,
    val paywallOverlayFile: AssetPackHtmlFile? = null,
    val freeStoriesLeft: Int,
) {
    enum class State {
        /**
         * NONE means nothing is shown, even when file fields are set.
         */
        PAYWALL, PAYWALL_OVERLAY, METER_OVERLAY, METER_STRIP, NONE
    }
}
