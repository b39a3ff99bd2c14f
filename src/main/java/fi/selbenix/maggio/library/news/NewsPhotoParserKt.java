/*
 * Reads a string value from JSON. A missing key, JSON null, an object, an array, a number or a
 * boolean all yield null, so {"a":5} gives null for "a" rather than "5".
 */
package fi.selbenix.maggio.library.news;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import kotlin.jvm.internal.Intrinsics;

public final class NewsPhotoParserKt {
    public static final String parseString(String key, JsonObject dict) {
        Intrinsics.checkNotNullParameter(key, "key");
        Intrinsics.checkNotNullParameter(dict, "dict");
        return parseString(dict.get(key));
    }

    public static final String parseString(JsonElement jsonElement) {
        if (jsonElement == null) {
            return null;
        }
        if (!jsonElement.isJsonPrimitive()) {
            return null;
        }
        JsonPrimitive asJsonPrimitive = jsonElement.getAsJsonPrimitive();
        if (!asJsonPrimitive.isString()) {
            return null;
        }
        return asJsonPrimitive.getAsString();
    }
}
