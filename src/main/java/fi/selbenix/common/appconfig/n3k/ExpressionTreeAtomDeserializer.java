/*
 * Picks the ExpressionTreeAtom subtype from the marker key a JSON object carries, then hands the
 * decoding of that subtype back to the Gson context. Keys are tested in the order number, n_u,
 * string, ref, so when several are present the first one wins. The context call does not loop back
 * here, because this deserializer is bound to ExpressionTreeAtom itself and not to its subtypes.
 */
package fi.selbenix.common.appconfig.n3k;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;

import java.lang.reflect.Type;

import kotlin.jvm.internal.Intrinsics;

public final class ExpressionTreeAtomDeserializer implements JsonDeserializer<ExpressionTreeAtom> {
    @Override // com.google.gson.JsonDeserializer
    public ExpressionTreeAtom deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) {
        if (json == null) {
            throw new JsonParseException("Can't parse null");
        }
        if (context == null) {
            throw new JsonParseException("Context required");
        }
        if (json.isJsonObject()) {
            JsonObject jsonObject = json.getAsJsonObject();
            if (jsonObject.has("number")) {
                // The whole object, marker key included, is passed on, so Gson reads Number from
                // the same object rather than from the member's value.
                Object deserialize = context.deserialize(json, ExpressionTreeAtom.Number.class);
                Intrinsics.checkNotNullExpressionValue(deserialize, "deserialize(...)");
                return (ExpressionTreeAtom) deserialize;
            }
            if (jsonObject.has("n_u")) {
                // Unlike the other branches, only the n_u member's value is passed, so the
                // NumberAndUnit fields sit inside that nested object.
                Object deserialize2 = context.deserialize(jsonObject.get("n_u"), ExpressionTreeAtom.NumberAndUnit.class);
                Intrinsics.checkNotNullExpressionValue(deserialize2, "deserialize(...)");
                return (ExpressionTreeAtom) deserialize2;
            }
            if (jsonObject.has("string")) {
                Object deserialize3 = context.deserialize(json, ExpressionTreeAtom.String.class);
                Intrinsics.checkNotNullExpressionValue(deserialize3, "deserialize(...)");
                return (ExpressionTreeAtom) deserialize3;
            }
            if (jsonObject.has("ref")) {
                Object deserialize4 = context.deserialize(json, ExpressionTreeAtom.Reference.class);
                Intrinsics.checkNotNullExpressionValue(deserialize4, "deserialize(...)");
                return (ExpressionTreeAtom) deserialize4;
            }
            // An object with none of the four keys, an empty one included, is rejected.
            throw new JsonParseException("Unsupported ExpressionTreeAtom format");
        }
        throw new JsonParseException("Expected a JSON object");
    }
}
