/*
 * Decodes one step of a reference chain. Each step is a JSON object keyed by name, index or call,
 * and its value is an array [payload, optional, next?]. The payload is a string, an
 * ExpressionTreeNode or an array of argument nodes, in that key order. The second element is the
 * boolean optional flag. A third element, when present, is decoded recursively as the next step.
 * Keys are tested in that order and the first match wins.
 */
package fi.selbenix.common.appconfig.n3k;

import com.google.gson.JsonArray;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;

import java.lang.reflect.Type;
import java.util.ArrayList;

import kotlin.jvm.internal.Intrinsics;
import kotlin.collections.ArraysKt;

public final class ExpressionTreeReferenceSpecifierDeserializer implements JsonDeserializer<ExpressionTreeReferenceSpecifier> {
    /**
     * Returns null when the array has no element at index, so a two-element array ends the chain.
     */
    private static final ExpressionTreeReferenceSpecifier optionalSpecifier(JsonDeserializationContext context, int index, JsonArray array) {
        if (array.size() > index) {
            return (ExpressionTreeReferenceSpecifier) context.deserialize(array.get(index), ExpressionTreeReferenceSpecifier.class);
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
            if (jsonObject.has("name")) {
                JsonElement element = jsonObject.get("name");
                if (!element.isJsonArray()) {
                    throw new JsonParseException("Expected a JSON array");
                }
                JsonArray array = element.getAsJsonArray();
                // Elements are taken by position with no size check, so an array shorter than two
                // elements fails inside JsonArray.get. For example, {"name": ["items", false,
                // {"index": [n, true]}]} yields Name "items", not optional, followed by an
                // optional Index step.
                String name = array.get(0).getAsString();
                boolean optional = array.get(1).getAsBoolean();
                // Only index 2 is looked at, so elements past the third are ignored; a longer
                // chain nests instead, with each step holding its successor.
                ExpressionTreeReferenceSpecifier next = optionalSpecifier(context, 2, array);
                Intrinsics.checkNotNull(name);
                return new ExpressionTreeReferenceSpecifier.Name(name, next, optional);
            } else if (jsonObject.has("index")) {
                JsonElement element = jsonObject.get("index");
                if (!element.isJsonArray()) {
                    throw new JsonParseException("Expected a JSON array");
                }
                JsonArray array = element.getAsJsonArray();
                // The index is itself an expression, decoded through the registered
                // ExpressionTreeNode deserializer.
                ExpressionTreeNode expressionTreeNode = (ExpressionTreeNode) context.deserialize(array.get(0), ExpressionTreeNode.class);
                boolean optional = array.get(1).getAsBoolean();
                ExpressionTreeReferenceSpecifier next = optionalSpecifier(context, 2, array);
                Intrinsics.checkNotNull(expressionTreeNode);
                return new ExpressionTreeReferenceSpecifier.Index(expressionTreeNode, next, optional);
            } else if (jsonObject.has("call")) {
                JsonElement element = jsonObject.get("call");
                if (!element.isJsonArray()) {
                    throw new JsonParseException("Expected a JSON array");
                }
                JsonArray array = element.getAsJsonArray();
                // The first element must be a JSON array of nodes; an empty array gives a Call
                // with no arguments.
                Object nodes = context.deserialize(array.get(0), ExpressionTreeNode[].class);
                Intrinsics.checkNotNullExpressionValue(nodes, "deserialize(...)");
                ArrayList arguments = new ArrayList<>(ArraysKt.toList((Object[]) nodes));
                boolean optional = array.get(1).getAsBoolean();
                ExpressionTreeReferenceSpecifier next = optionalSpecifier(context, 2, array);
                return new ExpressionTreeReferenceSpecifier.Call(arguments, next, optional);
            } else {
                throw new JsonParseException("Unrecognized ExpressionTreeReferenceSpecifier type");
            }
        } else {
            throw new JsonParseException("Expected a JSON object");
        }
    }
}
