/*
 * Gson deserializer that reads a JSON string as an Android color int and prefixes # when it is
 * missing, so "FF0000" and "#FF0000" give the same value. Any failure, such as a non-string
 * element or an unparsable color, is logged and yields null instead of throwing.
 */
package fi.selbenix.maggio.library.io

import android.graphics.Color
import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import fi.selbenix.common.Log
import java.lang.reflect.Type

class ColorIntDeserializer : JsonDeserializer<Int> {
    override fun deserialize(json: JsonElement, typeOfT: Type, context: JsonDeserializationContext): Int? {
        var colorInt: Int? = null
        try {
            val colorString = json.asString
            val sanitizedColorString = if (!colorString.startsWith("#")) "#$colorString" else colorString
            colorInt = Color.parseColor(sanitizedColorString)
        } catch (e: Throwable) {
            Log.warn(e)
        }
        return colorInt
    }
}
