package fi.selbenix.common.appconfig.n3k;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;

import fi.selbenix.common.GsonKt;


import java.lang.reflect.Type;

import kotlin.jvm.internal.Intrinsics;

/**
 * Three shapes are tried in a fixed order: "single", then "directional", then "all". The first key
 * present wins, and any later keys in the same object are ignored.
 */
public final class ElementPaddingDeserializer implements JsonDeserializer<ElementPadding> {
    @Override // com.google.gson.JsonDeserializer
    public ElementPadding deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) {
        // Null input is rejected before the context check, so it gets its own message.
        if (json == null) {
            throw new JsonParseException("Can't parse null");
        }
        if (context == null) {
            throw new JsonParseException("Context required");
        }
        if (json instanceof JsonObject) {
            JsonObject obj = (JsonObject) json;
            JsonObject objectWithName = GsonKt.objectWithName(obj, "single");
            if (objectWithName != null) {
                ParsedPadding parsedPadding = (ParsedPadding) context.deserialize(objectWithName, ParsedPadding.class);
                Intrinsics.checkNotNull(parsedPadding);
                return new ElementPadding.Single(parsedPadding);
            }
            JsonObject objectWithName2 = GsonKt.objectWithName(obj, "directional");
            if (objectWithName2 != null) {
                // The "v" and "h" lookups go straight to the context. The checkNotNull calls below
                // turn a null result into a failure instead of a Directional with a null side.
                JsonObject tryObjectWithName = GsonKt.tryObjectWithName(objectWithName2, "v");
                JsonObject tryObjectWithName2 = GsonKt.tryObjectWithName(objectWithName2, "h");
                ParsedPadding parsedPadding2 = (ParsedPadding) context.deserialize(tryObjectWithName, ParsedPadding.class);
                ParsedPadding parsedPadding3 = (ParsedPadding) context.deserialize(tryObjectWithName2, ParsedPadding.class);
                Intrinsics.checkNotNull(parsedPadding2);
                Intrinsics.checkNotNull(parsedPadding3);
                return new ElementPadding.Directional(parsedPadding2, parsedPadding3);
            }
            JsonObject objectWithName3 = GsonKt.objectWithName(obj, "all");
            if (objectWithName3 != null) {
                // Sides are read as t, r, b, l and passed to AllSides in that order. Any change to
                // the AllSides constructor order must be mirrored here, or padding silently lands
                // on the wrong side.
                JsonObject tryObjectWithName3 = GsonKt.tryObjectWithName(objectWithName3, "t");
                ParsedPadding parsedPadding4 = (ParsedPadding) context.deserialize(tryObjectWithName3, ParsedPadding.class);
                JsonObject tryObjectWithName4 = GsonKt.tryObjectWithName(objectWithName3, "r");
                ParsedPadding parsedPadding5 = (ParsedPadding) context.deserialize(tryObjectWithName4, ParsedPadding.class);
                JsonObject tryObjectWithName5 = GsonKt.tryObjectWithName(objectWithName3, "b");
                ParsedPadding parsedPadding6 = (ParsedPadding) context.deserialize(tryObjectWithName5, ParsedPadding.class);
                JsonObject tryObjectWithName6 = GsonKt.tryObjectWithName(objectWithName3, "l");
                ParsedPadding parsedPadding7 = (ParsedPadding) context.deserialize(tryObjectWithName6, ParsedPadding.class);
                Intrinsics.checkNotNull(parsedPadding4);
                Intrinsics.checkNotNull(parsedPadding5);
                Intrinsics.checkNotNull(parsedPadding6);
                Intrinsics.checkNotNull(parsedPadding7);
                return new ElementPadding.AllSides(parsedPadding4, parsedPadding5, parsedPadding6, parsedPadding7);
            } else {
                // An object with none of the three keys cannot be guessed at and is rejected.
                throw new JsonParseException("Unrecognized ElementPadding type " + json);
            }
        } else {
            throw new JsonParseException("Expected a JSON object for ElementPadding, got " + json);
        }
    }
}
