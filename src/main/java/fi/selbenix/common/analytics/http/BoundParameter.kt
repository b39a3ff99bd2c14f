/*
 * A Constant resolves to its own value whatever the map holds, while an Attribute looks its name
 * up in the map and resolves to null when the name is absent; Gson reads both through
 * BoundParameterParser.
 */
package fi.selbenix.common.analytics.http

import com.google.gson.annotations.JsonAdapter

/**
 * A parameter that the HTTP analytics configuration adds to each event. It is either a constant
 * ("source": "app") or bound to a value that the event or the analytics context carries
 * ("user": {"attribute": "RichieDeviceIdentifier"}).
 */
@JsonAdapter(BoundParameterParser::class)
sealed class BoundParameter {
    abstract fun resolve(values: Map<String, Any?>): Any?

    data class Constant(val value: Any?) : BoundParameter() {
        override fun resolve(values: Map<String, Any?>): Any? = value
    }

    data class Attribute(val name: String) : BoundParameter() {
        override fun resolve(values: Map<String, Any?>): Any? = values[name]
    }
}
