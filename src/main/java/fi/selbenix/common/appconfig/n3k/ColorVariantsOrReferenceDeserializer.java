/*
 * Turns a JSON object into a ColorVariantsOrReference. An object with a "value" member becomes a
 * Value wrapping ColorVariants, decoded through the Gson context. An object with a "ref" array
 * becomes a Ref holding that array's strings in order. The "value" check runs first, so an object
 * carrying both members is read as a Value. Any other shape, including a non-object, fails with
 * JsonParseException.
 */
package fi.selbenix.common.appconfig.n3k;

import com.google.gson.JsonArray;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;

import fi.selbenix.common.GsonKt;


import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import kotlin.jvm.internal.Intrinsics;
import kotlin.collections.CollectionsKt;

public final class ColorVariantsOrReferenceDeserializer implements JsonDeserializer<ColorVariantsOrReference> {
    @Override // com.google.gson.JsonDeserializer
    public ColorVariantsOrReference deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) {
        ColorVariantsOrReference value;
        // The context is needed to decode the nested ColorVariants, so a null context fails up
        // front even when the input is a Ref.
        if (context == null) {
            throw new JsonParseException("Context required");
        }
        if (json instanceof JsonObject) {
            JsonObject object = (JsonObject) json;
            JsonElement inlineValue = object.get("value");
            if (inlineValue != null) {
                ColorVariants variants = context.deserialize(inlineValue, ColorVariants.class);
                Intrinsics.checkNotNullExpressionValue(variants, "deserialize(...)");
                value = new ColorVariantsOrReference.Value(variants);
            } else {
                JsonArray refs = GsonKt.arrayWithName(object, "ref");
                // Reached when neither a "value" member nor a "ref" array was found on the object.
                if (refs == null) {
                    throw new JsonParseException("Unrecognized ColorVariantsOrReference value " + json);
                }
                // For example, {"ref": ["a", "b"]} yields a Ref listing a then b, and an empty
                // array yields a Ref with no names.
                List<String> names = new ArrayList<>(CollectionsKt.collectionSizeOrDefault(refs, 10));
                Iterator<JsonElement> it = refs.iterator();
                while (it.hasNext()) {
                    JsonElement element = it.next();
                    Intrinsics.checkNotNull(element);
                    String name = GsonKt.getStringValueOrNull(element);
                    // An element for which no string value is found stops the whole parse; it is
                    // not skipped.
                    if (name == null) {
                        throw new JsonParseException("ColorReference values must be strings, was " + element);
                    }
                    names.add(name);
                }
                value = new ColorVariantsOrReference.Ref(names);
            }
            return value;
        }
        throw new JsonParseException("Expected a JSON object for ColorVariantsOrReference, got " + json);
    }
}
