/*
 * Lets gson turn a JSON string into its UTF-8 byte array. A null element, a non-primitive element
 * or a non-string primitive all give null.
 */
package fi.selbenix.maggio.library.news

import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import com.google.gson.JsonPrimitive
import java.lang.reflect.Type
import java.nio.charset.StandardCharsets

/**
 * A class used by gson to deserialize the [NewsArticleContent.htmlContent].
 */
internal class NewsArticleContentHtmlDeserializer : JsonDeserializer<ByteArray> {

    override fun deserialize(
            jsonElement: JsonElement?,
            type: Type?,
            jsonDeserializationContext: JsonDeserializationContext?,
    ): ByteArray? {

        if (jsonElement != null && jsonElement.isJsonPrimitive) {
            val asJsonPrimitive = jsonElement as JsonPrimitive

            if (asJsonPrimitive.isString) {
                // The text is encoded as UTF-8, whatever the platform default charset is.
                return asJsonPrimitive.asString!!.toByteArray(StandardCharsets.UTF_8)
            }
        }

        // Numbers, booleans, objects, arrays and nulls all end here.
        return null
    }

}
