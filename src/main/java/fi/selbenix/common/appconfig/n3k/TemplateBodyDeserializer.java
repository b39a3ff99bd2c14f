/*
 * Turns a JSON object into one of two TemplateBody cases. A "textStyle" member becomes a TextStyle
 * case holding a TextStyleTemplate; failing that, an "expression" member becomes an Expression
 * case. The "textStyle" key is checked first, so an object with both keys is read as a text style.
 * Objects with neither key, non-objects and null elements throw a JsonParseException.
 */
package fi.selbenix.common.appconfig.n3k;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;

import java.lang.reflect.Type;

public final class TemplateBodyDeserializer implements JsonDeserializer<TemplateBody> {
    @Override
    public TemplateBody deserialize(JsonElement json, Type type, JsonDeserializationContext context) {
        // The context is required because both payloads are parsed through it, not here.
        if (context == null) {
            throw new JsonParseException("Context required");
        }
        if (!(json instanceof JsonObject)) {
            throw new JsonParseException("Expected a JSON object for TemplateBody, got " + json);
        }
        JsonObject jsonObject = (JsonObject) json;
        JsonElement textStyle = jsonObject.get("textStyle");
        if (textStyle != null) {
            TextStyleTemplate template = context.deserialize(textStyle, TextStyleTemplate.class);
            return new TemplateBody.TextStyle(template);
        }
        JsonElement expression = jsonObject.get("expression");
        if (expression != null) {
            ExpressionTreeNode node = context.deserialize(expression, ExpressionTreeNode.class);
            return new TemplateBody.Expression(node);
        }
        throw new JsonParseException("Unrecognized TemplateBody type " + json);
    }
}
