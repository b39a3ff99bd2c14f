/*
 * Gson deserializer that finds a ChildLayout by comparing names with underscores stripped and case
 * ignored, trying the constants in declaration order.
 */
package fi.selbenix.common.appconfig.n3k;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;

import java.lang.reflect.Type;

/**
 * Reads a ChildLayout from its constant name in any case, with or without underscores:
 * "linearVertical", "linear_vertical" and "LINEAR_VERTICAL" are the same.
 */
public final class ChildLayoutDeserializer implements JsonDeserializer<ChildLayout> {
    @Override
    public ChildLayout deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) {
        // JSON null, objects and arrays are refused; a number or boolean passes this check and is
        // compared as its text.
        if (json == null || !json.isJsonPrimitive()) {
            throw new JsonParseException("Expected a string for ChildLayout, got " + json);
        }
        // Stripping underscores on both sides turns "linear_vertical" and "linearVertical" into
        // "linearvertical" before the case-insensitive compare.
        String name = json.getAsString().replace("_", "");
        for (ChildLayout value : ChildLayout.values()) {
            if (value.name().replace("_", "").equalsIgnoreCase(name)) {
                return value;
            }
        }
        throw new JsonParseException("Unrecognized ChildLayout '" + json.getAsString() + "'");
    }
}
