/*
 * Hooks the analytics JSON writer into Gson for context maps.
 */
package fi.selbenix.maggio.library.news

import com.google.gson.JsonElement
import com.google.gson.JsonParser
import com.google.gson.JsonSerializationContext
import com.google.gson.JsonSerializer
import fi.selbenix.common.analytics.http.AnalyticsJsonWrapper
import java.lang.reflect.Type

/**
 * Writes an analytics context map for Gson as the analytics JSON writes it, so nested maps, lists
 * and JSON values keep their shape instead of being serialized field by field.
 */
class AnalyticsSerializer : JsonSerializer<Map<String, Any?>> {
    /**
     * The map is written to a string with AnalyticsJsonWrapper, and that string is parsed back
     * into a Gson tree. The result therefore has the same structure as the wrapper's own output.
     */
    override fun serialize(src: Map<String, Any?>?, typeOfSrc: Type?, context: JsonSerializationContext?): JsonElement =
        JsonParser.parseString(AnalyticsJsonWrapper(src).toString())
}
