package fi.selbenix.maggio.library.news;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import kotlin.LazyKt__LazyKt;

public final class NewsPhotoParserKt {
    public static final String parseString(String key, JsonObject dict) {
        LazyKt__LazyKt.checkNotNullParameter(key, "key");
        LazyKt__LazyKt.checkNotNullParameter(dict, "dict");
        return parseString(dict.get(key));
    }

    /**
     * Returns a value only for a JSON string primitive. Absent keys, JSON null, numbers, booleans,
     * objects and arrays give null, so 42 gives null rather than "42".
     */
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
