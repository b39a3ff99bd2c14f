/*
 * Keeps two groups of external attributes on LibraryAnalytics, one per prefix. Navigation stores
 * the new screen's data but publishes the data of the screen just left, so those attributes
 * describe the previous screen. Section front data is published as given. Before adding new keys,
 * replaceAttributes removes every key it added last time under that prefix, so stale keys never
 * linger.
 */
package fi.selbenix.maggio.library.analytics

import fi.selbenix.maggio.library.event.LibraryAnalytics
import org.json.JSONObject

/**
 * Adds the analytics data of the previous screen and of the current section front to every event:
 * each key of the data (a JSON object) becomes the attribute "previous_screen.analytics_data.<key>"
 * or "section_front.analytics_data.<key>". Data that isn't a JSON object is left out.
 */
class PreviousScreenAnalyticsDataTracker(private val analytics: LibraryAnalytics) {
    private var currentScreenAnalyticsData: String? = null
    /**
     * The attribute names last added under each prefix, kept so they can be removed on the next
     * replace.
     */
    private val attributeKeys = HashMap<String, Set<String>>()

    fun userDidNavigateToScreenWithAnalyticsData(analyticsData: String?) {
        val previous = currentScreenAnalyticsData
        currentScreenAnalyticsData = analyticsData
        // On the first navigation, previous is null, so the previous-screen attributes are only
        // cleared.
        replaceAttributes(PREVIOUS_SCREEN_PREFIX, previous)
    }

    fun setCurrentSectionFrontAnalyticsData(analyticsData: String?) {
        replaceAttributes(SECTION_FRONT_PREFIX, analyticsData)
    }

    private fun replaceAttributes(prefix: String, analyticsData: String?) {
        attributeKeys.remove(prefix)?.forEach { analytics.removeExternalAttribute(it) }
        // Null or unparsable data stops here after the old keys are gone, leaving that prefix with
        // no attributes.
        val json = analyticsData?.let { runCatching { JSONObject(it) }.getOrNull() } ?: return
        val attributes = LinkedHashMap<String, Any?>()
        // For example, {"section":"news"} under the section front prefix gives
        // "section_front.analytics_data.section" = "news".
        json.keys().forEach { key -> attributes[prefix + key] = json.opt(key) }
        attributeKeys[prefix] = attributes.keys
        analytics.addExternalAttributes(attributes)
    }

    companion object {
        const val PREVIOUS_SCREEN_PREFIX = "previous_screen.analytics_data."
        const val SECTION_FRONT_PREFIX = "section_front.analytics_data."
    }
}
