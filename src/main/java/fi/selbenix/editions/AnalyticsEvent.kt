/*
 * Carries one analytics event: id, string attributes and an optional Activity.
 */
package fi.selbenix.editions

import android.app.Activity

data class AnalyticsEvent(
    val id: AnalyticsEventId,
    val attributes: Map<String, String>,
    val activity: Activity?,
)
