/*
 * Reads a padding that is either a literal amount with a unit or an expression. A "value" object,
 * found through GsonKt.objectWithName, is tried first: its "v" becomes a double and its "u" a
 * SizeUnit. Otherwise an "expression" member is deserialized as an ExpressionTreeNode. Any other
 * shape throws a JsonParseException.
 */
package fi.selbenix.common.appconfig.n3k;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;

import fi.selbenix.common.GsonKt;

import java.lang.reflect.Type;

public final class ParsedPaddingDeserializer implements JsonDeserializer<ParsedPadding> {
    @Override
    public ParsedPadding deserialize(JsonElement json, Type type, JsonDeserializationContext context) {
        if (json == null) {
            throw new JsonParseException("Can't parse null");
        }
        if (context == null) {
            throw new JsonParseException("Context required");
        }
        if (!(json instanceof JsonObject)) {
            throw new JsonParseException("Expected a JSON object for ParsedPadding, got " + json);
        }
        JsonObject jsonObject = (JsonObject) json;
        // If an object carries both members, "value" wins.
        JsonObject value = GsonKt.objectWithName(jsonObject, "value");
        if (value != null) {
            // For {"value": {"v": 8, "u": "px"}} this reads 8.0 and PX, giving Value(8.0, PX).
            Double amount = context.deserialize(value.get("v"), double.class);
            SizeUnit unit = context.deserialize(value.get("u"), SizeUnit.class);
            return new ParsedPadding.Value(amount, unit);
        }
        JsonElement expression = jsonObject.get("expression");
        if (expression != null) {
            ExpressionTreeNode node = context.deserialize(expression, ExpressionTreeNode.class);
            return new ParsedPadding.Expression(node);
        }
        throw new JsonParseException("Unrecognized ParsedPadding type " + json);
    }
}
