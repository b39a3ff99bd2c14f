package fi.selbenix.common.appconfig.n3k;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;

import fi.selbenix.common.GsonKt;


import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import kotlin.jvm.internal.Intrinsics;
import kotlin.collections.CollectionsKt;

/**
 * Accepts an object with either "value" (inline color variants) or "ref" (an array of strings).
 * When both keys are present, "value" wins and "ref" is ignored.
 */
public final class ColorVariantsOrReferenceDeserializer implements JsonDeserializer<ColorVariantsOrReference> {
    @Override // com.google.gson.JsonDeserializer
    public ColorVariantsOrReference deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) {
        ColorVariantsOrReference value;
        // The inline "value" branch delegates to the context, so no context means no parse.
        if (context == null) {
            throw new JsonParseException("Context required");
        }
        if (json instanceof JsonObject) {
            JsonObject obj = (JsonObject) json;
            JsonElement jsonElement = obj.get("value");
            if (jsonElement != null) {
                Object deserialize = context.deserialize(jsonElement, ColorVariants.class);
                Intrinsics.checkNotNullExpressionValue(deserialize, "deserialize(...)");
                value = new ColorVariantsOrReference.Value((ColorVariants) deserialize);
            } else {
                // Reached only when "value" is absent. A null result here means there is no usable
                // "ref" array, and the input is rejected.
                Iterable arrayWithName = GsonKt.arrayWithName(obj, "ref");
                if (arrayWithName == null) {
                    throw new JsonParseException("Unrecognized ColorVariantsOrReference value " + json);
                }
                Iterable iterable = arrayWithName;
                Collection<String> arrayList = new ArrayList<>(CollectionsKt.collectionSizeOrDefault(iterable, 10));
                Iterator it = iterable.iterator();
                while (it.hasNext()) {
                    JsonElement next = (JsonElement) it.next();
                    Intrinsics.checkNotNull(next);
                    String stringValueOrNull = GsonKt.getStringValueOrNull(next);
                    // One non-string element fails the whole parse; elements are never skipped. An
                    // empty array that gets this far yields an empty Ref.
                    if (stringValueOrNull == null) {
                        throw new JsonParseException("ColorReference values must be strings, was " + next);
                    }
                    arrayList.add(stringValueOrNull);
                }
                value = new ColorVariantsOrReference.Ref((List) arrayList);
            }
            return value;
        }
        // Arrays, primitives and null all end here.
        throw new JsonParseException("Expected a JSON object for ColorVariantsOrReference, got " + json);
    }
}
