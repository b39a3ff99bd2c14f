/*
 * Gson deserializer that turns a color entry into a ColorGroup holding a dark and a light color
 * int. A single JSON string gives both variants the same parsed color, while an object supplies
 * separate "dark" and "light" entries. Every string passes through ColorGroupKt.getColorString
 * before Color.parseColor, which throws IllegalArgumentException on text it cannot parse.
 */
package fi.selbenix.common.appconfig;

import android.graphics.Color;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;

import java.lang.reflect.Type;

import kotlin.jvm.internal.Intrinsics;

public final class ColorGroupDeserializer implements JsonDeserializer<ColorGroup> {

    @Override
    public ColorGroup deserialize(JsonElement jsonElement, Type type, JsonDeserializationContext jsonDeserializationContext) {
        int dark2;
        int light2;
        if (jsonElement == null) {
            throw new JsonParseException("Null json");
        } else if (jsonElement.isJsonPrimitive() && jsonElement.getAsJsonPrimitive().isString()) {
            String asString = jsonElement.getAsString();
            Intrinsics.checkNotNull(asString);
            dark2 = Color.parseColor(ColorGroupKt.getColorString(asString));
            light2 = Color.parseColor(ColorGroupKt.getColorString(asString));
        } else if (jsonElement.isJsonPrimitive()) {
            throw new JsonParseException("Color format not supported json");
        } else {
            // Every remaining element is treated as an object, and Gson's getAsJsonObject throws
            // IllegalStateException for arrays.
            JsonObject asJsonObject = jsonElement.getAsJsonObject();
            Intrinsics.checkNotNull(asJsonObject);
            dark2 = Color.parseColor(ColorGroupKt.getColorString("dark", asJsonObject));
            light2 = Color.parseColor(ColorGroupKt.getColorString("light", asJsonObject));
        }
        return new ColorGroup(dark2, light2);
    }
}
