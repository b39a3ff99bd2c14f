/*
 * Stores one arbitrary map as JSON in private SharedPreferences, wrapped in
 * SerializedAnalyticsData under a single key. Reading returns null when nothing is stored or
 * parsing fails, and the failure is logged.
 */
package fi.selbenix.maggio.library.entitlements

import android.content.Context
import com.google.gson.Gson
import fi.selbenix.common.Log
import fi.selbenix.common.extensions.editAndApply

class EntitlementsAnalyticsDataStore(
    context: Context,
    private val gson: Gson,
) {
    private val prefs = context.getSharedPreferences("entitlements_analytics_data", Context.MODE_PRIVATE)

    var analyticsData: Map<*, *>? get() {
        return prefs.getString(PREF_ANALYTICS_DATA, null)
            ?.let { runCatching { gson.fromJson(it, SerializedAnalyticsData::class.java) }.onFailure { Log.warn(it) }.getOrNull() }
            ?.data
    }

    set(value) {
        if (value == null) {
            prefs.editAndApply { remove(PREF_ANALYTICS_DATA) }
        } else {
            // If serialization fails, the error is logged and the stored value is left as it was.
            runCatching { gson.toJson(SerializedAnalyticsData(value)) }.onFailure { Log.warn(it) }.getOrNull()
                ?.let { prefs.editAndApply { putString(PREF_ANALYTICS_DATA, it) } }
        }
    }

    data class SerializedAnalyticsData(val data: Map<*, *>)

    private companion object {
        private const val PREF_ANALYTICS_DATA = "analytics_data"
    }
}
