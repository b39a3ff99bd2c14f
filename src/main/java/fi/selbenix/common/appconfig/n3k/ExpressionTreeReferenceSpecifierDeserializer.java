package fi.selbenix.common.appconfig.n3k;

import com.google.gson.JsonArray;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collection;

import kotlin.jvm.internal.Intrinsics;
import kotlin.collections.ArraysKt;

/**
 * Each kind is {"name"|"index"|"call": [payload, flag, next?]}. The optional third element is
 * another specifier, so specifiers chain.
 */
public final class ExpressionTreeReferenceSpecifierDeserializer implements JsonDeserializer<ExpressionTreeReferenceSpecifier> {
    /**
     * Returns null when the array has no element at i, so a two-element array ends the chain.
     */
    private static final ExpressionTreeReferenceSpecifier deserialize$optionalSpecifier(JsonDeserializationContext context, int i, JsonArray jsonArray) {
        if (jsonArray.size() > i) {
            return (ExpressionTreeReferenceSpecifier) context.deserialize(jsonArray.get(i), ExpressionTreeReferenceSpecifier.class);
        }
        return null;
    }

    @Override // com.google.gson.JsonDeserializer
    public ExpressionTreeReferenceSpecifier deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) {
        if (json == null) {
            throw new JsonParseException("Can't parse null");
        }
        if (context == null) {
            throw new JsonParseException("Context required");
        }
        if (json.isJsonObject()) {
            JsonObject jsonObject = json.getAsJsonObject();
            // Keys are checked in the order name, index, call; the first one present decides the
            // kind.
            if (jsonObject.has("name")) {
                JsonElement jsonElement = jsonObject.get("name");
                if (!jsonElement.isJsonArray()) {
                    throw new JsonParseException("Expected a JSON array");
                }
                JsonArray jsonArray = jsonElement.getAsJsonArray();
                // Elements 0 and 1 are read without a size check. A shorter array fails with an
                // index error from the list, not a JsonParseException.
                String asString = jsonArray.get(0).getAsString();
                boolean asBoolean = jsonArray.get(1).getAsBoolean();
                ExpressionTreeReferenceSpecifier deserialize$optionalSpecifier = deserialize$optionalSpecifier(context, 2, jsonArray);
                Intrinsics.checkNotNull(asString);
                // The chained specifier is passed before the flag, although the flag comes first
                // in the JSON array.
                return new ExpressionTreeReferenceSpecifier.Name(asString, deserialize$optionalSpecifier, asBoolean);
            } else if (jsonObject.has("index")) {
                JsonElement jsonElement2 = jsonObject.get("index");
                if (!jsonElement2.isJsonArray()) {
                    throw new JsonParseException("Expected a JSON array");
                }
                JsonArray jsonArray2 = jsonElement2.getAsJsonArray();
                // The index is itself a full expression node, parsed through
                // ExpressionTreeNodeDeserializer.
                ExpressionTreeNode expressionTreeNode = (ExpressionTreeNode) context.deserialize(jsonArray2.get(0), ExpressionTreeNode.class);
                boolean asBoolean2 = jsonArray2.get(1).getAsBoolean();
                ExpressionTreeReferenceSpecifier deserialize$optionalSpecifier2 = deserialize$optionalSpecifier(context, 2, jsonArray2);
                Intrinsics.checkNotNull(expressionTreeNode);
                return new ExpressionTreeReferenceSpecifier.Index(expressionTreeNode, deserialize$optionalSpecifier2, asBoolean2);
            } else if (jsonObject.has("call")) {
                JsonElement jsonElement3 = jsonObject.get("call");
                if (!jsonElement3.isJsonArray()) {
                    throw new JsonParseException("Expected a JSON array");
                }
                JsonArray jsonArray3 = jsonElement3.getAsJsonArray();
                // Element 0 must be an array of nodes; an empty array gives a Call with no
                // arguments.
                Object deserialize = context.deserialize(jsonArray3.get(0), ExpressionTreeNode[].class);
                Intrinsics.checkNotNullExpressionValue(deserialize, "deserialize(...)");
                Collection collection = (Collection) ArraysKt.toList((Object[]) deserialize);
                ArrayList arguments = new ArrayList<>(collection);
                boolean asBoolean3 = jsonArray3.get(1).getAsBoolean();
                ExpressionTreeReferenceSpecifier deserialize$optionalSpecifier3 = deserialize$optionalSpecifier(context, 2, jsonArray3);
                return new ExpressionTreeReferenceSpecifier.Call(arguments, deserialize$optionalSpecifier3, asBoolean3);
            } else {
                throw new JsonParseException("Unrecognized ExpressionTreeReferenceSpecifier type");
            }
        } else {
            throw new JsonParseException("Expected a JSON object");
        }
    }
}
