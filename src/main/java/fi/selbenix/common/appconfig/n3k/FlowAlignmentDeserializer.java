/*
 * Gson deserializer that finds a FlowAlignment the same way ChildLayoutDeserializer finds a
 * ChildLayout: underscores are dropped from the input and from constant names, case is ignored,
 * and the first match in declaration order wins.
 */
package fi.selbenix.common.appconfig.n3k;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;

import java.lang.reflect.Type;

/**
 * Reads a FlowAlignment from its constant name in any case, with or without underscores:
 * "center" and "CENTER" are the same.
 */
public final class FlowAlignmentDeserializer implements JsonDeserializer<FlowAlignment> {
    @Override
    public FlowAlignment deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) {
        // Only JSON primitives get past here; JSON null, an object or an array ends in
        // JsonParseException.
        if (json == null || !json.isJsonPrimitive()) {
            throw new JsonParseException("Expected a string for FlowAlignment, got " + json);
        }
        String name = json.getAsString().replace("_", "");
        for (FlowAlignment value : FlowAlignment.values()) {
            if (value.name().replace("_", "").equalsIgnoreCase(name)) {
                return value;
            }
        }
        // An unknown name is an error, never a null alignment.
        throw new JsonParseException("Unrecognized FlowAlignment '" + json.getAsString() + "'");
    }
}
