/*
 * Builds an expression tree from JSON. An object with "atom" becomes an Atom leaf, decoded by Gson
 * from the same object. An object with "operation" becomes an Operation that combines an operator
 * with two child nodes. Children are decoded by calling back into the context for
 * ExpressionTreeNode, so this deserializer recurses once per nesting level. "atom" is checked
 * before "operation", so it wins when both are present.
 */
package fi.selbenix.common.appconfig.n3k;

import com.google.gson.JsonArray;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;


import java.lang.reflect.Type;

import kotlin.jvm.internal.Intrinsics;

public final class ExpressionTreeNodeDeserializer implements JsonDeserializer<ExpressionTreeNode> {
    @Override // com.google.gson.JsonDeserializer
    public ExpressionTreeNode deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) {
        if (context == null) {
            throw new JsonParseException("Context required");
        }
        if (json instanceof JsonObject) {
            JsonObject j = (JsonObject) json;
            if (j.has("atom")) {
                Object deserialize = context.deserialize(json, ExpressionTreeNode.Atom.class);
                Intrinsics.checkNotNullExpressionValue(deserialize, "deserialize(...)");
                return (ExpressionTreeNode) deserialize;
            } else if (!j.has("operation")) {
                throw new JsonParseException("Unrecognized ExpressionTreeNode type");
            } else {
                JsonElement jsonElement = j.get("operation");
                if (!jsonElement.isJsonObject()) {
                    throw new JsonParseException("Expected a JSON object for operation");
                }
                JsonObject jsonObject = jsonElement.getAsJsonObject();
                if (!jsonObject.has("operator") || !jsonObject.has("operands")) {
                    throw new JsonParseException("Expected operator and operands for operation " + jsonObject);
                }
                // The operator string goes through the registered ExpressionOperator deserializer,
                // so {"operator": "+", "operands": [a, b]} gives ADDITION applied to a and then b.
                ExpressionOperator operator = (ExpressionOperator) context.deserialize(jsonObject.get("operator"), ExpressionOperator.class);
                JsonElement jsonElement2 = jsonObject.get("operands");
                if (!jsonElement2.isJsonArray()) {
                    throw new JsonParseException("Expected an array of operands, got " + jsonElement2);
                }
                JsonArray jsonArray = jsonElement2.getAsJsonArray();
                // Fewer than two operands is an error. Only the first two are read, and any third
                // or later element is ignored.
                if (jsonArray.size() < 2) {
                    throw new JsonParseException("Expected two operands, got " + jsonArray);
                }
                ExpressionTreeNode expressionTreeNode = (ExpressionTreeNode) context.deserialize(jsonArray.get(0), ExpressionTreeNode.class);
                ExpressionTreeNode expressionTreeNode2 = (ExpressionTreeNode) context.deserialize(jsonArray.get(1), ExpressionTreeNode.class);
                // These checks come after all three parts are decoded, so a part that decodes to
                // null throws NullPointerException here rather than JsonParseException.
                Intrinsics.checkNotNull(operator);
                Intrinsics.checkNotNull(expressionTreeNode);
                Intrinsics.checkNotNull(expressionTreeNode2);
                return new ExpressionTreeNode.Operation(operator, expressionTreeNode, expressionTreeNode2);
            }
        } else {
            throw new JsonParseException("Expected a JSON object for ExpressionTreeNode, got " + json);
        }
    }
}
