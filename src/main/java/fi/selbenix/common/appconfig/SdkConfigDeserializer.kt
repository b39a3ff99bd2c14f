/*
 * Gson deserializer that picks which part of the configuration to read, then hands it to the
 * default Gson as the concrete config class; the requested typeOfT is not used.
 */
package fi.selbenix.common.appconfig

import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import java.lang.reflect.Type

/**
 * Reads an SdkConfig from the app configuration: from the object under nestedConfigKey when the
 * configuration has one, else from the whole configuration. The config class is read with the
 * default Gson, so this deserializer does not call itself again.
 */
class SdkConfigDeserializer<T : SdkConfig>(
    private val configClass: Class<out T>,
    private val nestedConfigKey: String?,
) : JsonDeserializer<T> {

    override fun deserialize(json: JsonElement, typeOfT: Type, context: JsonDeserializationContext): T {
        // With key "ads", {"ads": {...}} reads the inner object, while {"x": 1}, a non-object
        // element, or a null key reads the whole element.
        val element = nestedConfigKey
            ?.takeIf { json.isJsonObject && json.asJsonObject.has(it) }
            ?.let { json.asJsonObject.get(it) }
            ?: json
        return GsonProvider.defaultGson.fromJson(element, configClass)
    }
}
