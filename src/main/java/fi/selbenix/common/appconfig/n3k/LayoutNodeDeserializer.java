/*
 * Turns a JSON object that carries one tagged member into a LayoutNode case. The member names are
 * tried in a fixed order: styling, container, text, foreach, fragment, image, rectangle, spacer.
 * The first one present is deserialized through the Gson context into its payload type and wrapped
 * in the matching LayoutNode case. Going through the context means nested payloads use the
 * adapters registered with it. An object with none of these keys fails with a JsonParseException.
 */
package fi.selbenix.common.appconfig.n3k;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;

import java.lang.reflect.Type;

public final class LayoutNodeDeserializer implements JsonDeserializer<LayoutNode> {
    @Override
    public LayoutNode deserialize(JsonElement element, Type type, JsonDeserializationContext context) {
        if (context == null) {
            throw new JsonParseException("Context required");
        }
        // The instanceof test also rejects a Java null and a JsonNull, so each of these throws
        // here rather than failing later.
        if (!(element instanceof JsonObject)) {
            throw new JsonParseException("Expected a JSON object for LayoutNode, got " + element);
        }
        JsonObject object = (JsonObject) element;
        // The order of the checks decides ties: an object with both "styling" and "text" becomes
        // StylingContent, and the text member is ignored.
        JsonElement styling = object.get("styling");
        // Only an absent key gives null here; a key whose value is JSON null yields a JsonNull
        // element, which is still handed to the context.
        if (styling != null) {
            StylingContentNode node = context.deserialize(styling, StylingContentNode.class);
            return new LayoutNode.StylingContent(node);
        }
        JsonElement container = object.get("container");
        if (container != null) {
            ContainerContentNode node = context.deserialize(container, ContainerContentNode.class);
            return new LayoutNode.ContainerContent(node);
        }
        JsonElement text = object.get("text");
        if (text != null) {
            TextNode node = context.deserialize(text, TextNode.class);
            return new LayoutNode.Text(node);
        }
        JsonElement forEachNode = object.get("foreach");
        if (forEachNode != null) {
            ForEachNode node = context.deserialize(forEachNode, ForEachNode.class);
            return new LayoutNode.ForEach(node);
        }
        JsonElement fragment = object.get("fragment");
        if (fragment != null) {
            FragmentNode node = context.deserialize(fragment, FragmentNode.class);
            return new LayoutNode.Fragment(node);
        }
        JsonElement image = object.get("image");
        if (image != null) {
            ImageNode node = context.deserialize(image, ImageNode.class);
            return new LayoutNode.Image(node);
        }
        JsonElement rectangle = object.get("rectangle");
        if (rectangle != null) {
            RectangleNode node = context.deserialize(rectangle, RectangleNode.class);
            return new LayoutNode.Rectangle(node);
        }
        // The spacer member's value is never read, so {"spacer": {}} and {"spacer": true} both
        // return the one shared Spacer instance.
        JsonElement spacer = object.get("spacer");
        if (spacer != null) {
            return LayoutNode.Spacer.INSTANCE;
        }
        throw new JsonParseException("Unrecognized LayoutNode type " + element);
    }
}
