/*
 * Builds a new JSONObject from the map on each call, converting every value with JSONObject.wrap.
 */
package fi.selbenix.common.analytics.http

import org.json.JSONObject

/**
 * Writes an analytics map as JSON text: nested maps become objects, lists and arrays become
 * arrays, null becomes JSON null. A null map is written as {}.
 */
class AnalyticsJsonWrapper(private val values: Map<String, Any?>?) {
    fun toJSONObject(): JSONObject {
        val json = JSONObject()
        // wrap gives null for a value it cannot convert; that value is written as JSON null so the
        // key stays.
        values?.forEach { (key, value) -> json.put(key, JSONObject.wrap(value) ?: JSONObject.NULL) }
        return json
    }

    override fun toString(): String = toJSONObject().toString()
}
