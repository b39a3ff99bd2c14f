/*
 * Decodes ElementPadding from a JSON object that uses one of three forms, checked in a fixed
 * order. "single" gives one ParsedPadding, "directional" gives a vertical and a horizontal value,
 * and "all" gives top, right, bottom and left values. Each value is decoded through the Gson
 * context, so the registered ParsedPadding deserializer does the per-value work. The first form
 * found wins, so an object carrying several of these keys is read by the earliest one in that
 * order.
 */
package fi.selbenix.common.appconfig.n3k;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;

import fi.selbenix.common.GsonKt;


import java.lang.reflect.Type;

import kotlin.jvm.internal.Intrinsics;

public final class ElementPaddingDeserializer implements JsonDeserializer<ElementPadding> {
    @Override // com.google.gson.JsonDeserializer
    public ElementPadding deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) {
        if (json == null) {
            throw new JsonParseException("Can't parse null");
        }
        if (context == null) {
            throw new JsonParseException("Context required");
        }
        if (json instanceof JsonObject) {
            JsonObject object = (JsonObject) json;
            JsonObject single = GsonKt.objectWithName(object, "single");
            if (single != null) {
                ParsedPadding parsedPadding = (ParsedPadding) context.deserialize(single, ParsedPadding.class);
                Intrinsics.checkNotNull(parsedPadding);
                return new ElementPadding.Single(parsedPadding);
            }
            JsonObject directional = GsonKt.objectWithName(object, "directional");
            if (directional != null) {
                // Vertical is read from "v" and horizontal from "h", and they are passed to
                // Directional in that order.
                JsonObject verticalJson = GsonKt.tryObjectWithName(directional, "v");
                JsonObject horizontalJson = GsonKt.tryObjectWithName(directional, "h");
                ParsedPadding vertical = (ParsedPadding) context.deserialize(verticalJson, ParsedPadding.class);
                ParsedPadding horizontal = (ParsedPadding) context.deserialize(horizontalJson, ParsedPadding.class);
                // These checks run after both decodes, so a side that decodes to null throws
                // NullPointerException rather than JsonParseException.
                Intrinsics.checkNotNull(vertical);
                Intrinsics.checkNotNull(horizontal);
                return new ElementPadding.Directional(vertical, horizontal);
            }
            JsonObject all = GsonKt.objectWithName(object, "all");
            if (all != null) {
                // Sides are read as t, r, b, l, which matches the clockwise top, right, bottom,
                // left argument order of AllSides.
                JsonObject topJson = GsonKt.tryObjectWithName(all, "t");
                ParsedPadding top = (ParsedPadding) context.deserialize(topJson, ParsedPadding.class);
                JsonObject rightJson = GsonKt.tryObjectWithName(all, "r");
                ParsedPadding right = (ParsedPadding) context.deserialize(rightJson, ParsedPadding.class);
                JsonObject bottomJson = GsonKt.tryObjectWithName(all, "b");
                ParsedPadding bottom = (ParsedPadding) context.deserialize(bottomJson, ParsedPadding.class);
                JsonObject leftJson = GsonKt.tryObjectWithName(all, "l");
                ParsedPadding left = (ParsedPadding) context.deserialize(leftJson, ParsedPadding.class);
                // The null checks run only after all four decodes, so any side that decodes to
                // null throws NullPointerException before AllSides is built.
                Intrinsics.checkNotNull(top);
                Intrinsics.checkNotNull(right);
                Intrinsics.checkNotNull(bottom);
                Intrinsics.checkNotNull(left);
                return new ElementPadding.AllSides(top, right, bottom, left);
            } else {
                // Reached when none of the single, directional or all lookups found a member.
                throw new JsonParseException("Unrecognized ElementPadding type " + json);
            }
        } else {
            throw new JsonParseException("Expected a JSON object for ElementPadding, got " + json);
        }
    }
}
