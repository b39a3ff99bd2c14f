/*
 * Chooses the BoundParameter subclass by the JSON shape of one value in the configured parameters
 * map.
 */
package fi.selbenix.common.analytics.http

import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import com.google.gson.JsonParseException
import java.lang.reflect.Type

/**
 * A JSON string, number or boolean is a constant; an object {"attribute": name} binds the value
 * of that attribute. Anything else is an error.
 */
class BoundParameterParser : JsonDeserializer<BoundParameter> {
    override fun deserialize(json: JsonElement, typeOfT: Type, context: JsonDeserializationContext): BoundParameter {
        if (json.isJsonPrimitive) {
            val primitive = json.asJsonPrimitive
            return BoundParameter.Constant(
                when {
                    // Booleans and numbers keep their JSON type, so true gives a Boolean constant
                    // while "true" gives a String, and numbers stay a Number rather than being
                    // fixed to Int or Double.
                    primitive.isBoolean -> primitive.asBoolean
                    primitive.isNumber -> primitive.asNumber
                    else -> primitive.asString
                }
            )
        }
        if (json.isJsonObject) {
            val attribute = json.asJsonObject.get("attribute")
            // {"attribute": 5} names the attribute "5". {"attribute": null}, an object value, a
            // plain JSON null and an array all reach the exception, and keys other than
            // "attribute" are ignored.
            if (attribute != null && attribute.isJsonPrimitive) {
                return BoundParameter.Attribute(attribute.asString)
            }
        }
        throw JsonParseException("Not a bound parameter: $json")
    }
}
