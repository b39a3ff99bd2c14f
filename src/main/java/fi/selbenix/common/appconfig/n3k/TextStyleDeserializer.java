/*
 * Reads a TextStyle from an object that holds either a "value" member, deserialized as a
 * TextStyleValue and wrapped in TextStyle.Value, or an "expr" member, deserialized as an
 * ExpressionTreeNode and wrapped in TextStyle.Expression. Unlike the padding and template readers,
 * the expression key here is "expr", not "expression". The "value" key is checked first.
 */
package fi.selbenix.common.appconfig.n3k;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;

import java.lang.reflect.Type;

public final class TextStyleDeserializer implements JsonDeserializer<TextStyle> {
    @Override
    public TextStyle deserialize(JsonElement element, Type type, JsonDeserializationContext context) {
        if (context == null) {
            throw new JsonParseException("Context required");
        }
        // Null, JsonNull and non-object elements throw here, as does an object with neither key at
        // the end.
        if (!(element instanceof JsonObject)) {
            throw new JsonParseException("Expected a JSON object for TextStyle, got " + element);
        }
        JsonObject object = (JsonObject) element;
        JsonElement value = object.get("value");
        if (value != null) {
            TextStyleValue styleValue = context.deserialize(value, TextStyleValue.class);
            return new TextStyle.Value(styleValue);
        }
        JsonElement expr = object.get("expr");
        if (expr != null) {
            ExpressionTreeNode node = context.deserialize(expr, ExpressionTreeNode.class);
            return new TextStyle.Expression(node);
        }
        throw new JsonParseException("Unrecognized TextStyle value " + element);
    }
}
