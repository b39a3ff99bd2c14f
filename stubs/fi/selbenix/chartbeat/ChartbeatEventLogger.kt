/*
 * Stand-in for the maker's Chartbeat wrapper (fi.selbenix.chartbeat is not served here, and
 * Chartbeat is an outside service). Not the real library: the members the app calls. It follows
 * what the wrapper tracks, the view the user is on: an event that carries an article makes that
 * article's URL and title the current view (kept in trackedViews instead of being sent).
 */
package fi.selbenix.chartbeat

import android.content.Context
import fi.selbenix.common.Log
import fi.selbenix.common.analytics.Event
import fi.selbenix.common.analytics.LibraryEventLogger
import fi.selbenix.common.analytics.http.HttpAnalyticsConfiguration
import org.json.JSONObject

class ChartbeatEventLogger private constructor(
    val accountId: String,
    val domain: String,
) : LibraryEventLogger {
    data class TrackedView(val viewId: String, val title: String?)

    val trackedViews: MutableList<TrackedView> = ArrayList()

    override fun onCreate(context: Context) = Unit

    override fun setGlobalAttributes(globalAttributes: JSONObject?) = Unit

    override fun logEvent(event: Event) {
        val article = event.attributes["article"] as? Map<*, *> ?: return
        val viewId = (article["share_link_url"] ?: article["url"] ?: article["id"])?.toString() ?: return
        val view = TrackedView(viewId, article["title"]?.toString())
        synchronized(trackedViews) {
            if (trackedViews.lastOrNull() == view) return
            trackedViews.add(view)
        }
        Log.debug("Chartbeat view $view on $domain")
    }

    companion object {
        /** Null without a "chartbeat" entry that names an "account_id" and a "domain". */
        fun create(context: Context, configuration: HttpAnalyticsConfiguration): ChartbeatEventLogger? {
            val settings = configuration.external?.get("chartbeat") ?: return null
            // Gson reads JSON numbers as doubles: 12345 must stay "12345".
            val accountId = settings["account_id"]?.let { if (it is Number) it.toLong().toString() else it.toString() } ?: return null
            val domain = settings["domain"]?.toString() ?: return null
            return ChartbeatEventLogger(accountId, domain)
        }
    }
}
