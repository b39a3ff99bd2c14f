/*
 * Builds a LayoutSpecification from one JSON object, returning null instead of failing. After
 * checking the element's shape it reads "enable" first and stops early if that is false. Otherwise
 * it deserializes each section through the Gson context with its Java type, using arrays or
 * parameterized HashMap and ArrayList types built with TypeToken. It then converts those arrays
 * and maps into Kotlin lists and maps for the constructor. Any exception while reading the
 * sections is logged and swallowed, so one malformed section makes the whole specification null.
 */
package fi.selbenix.common.appconfig.n3k;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;

import fi.selbenix.common.Log;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import kotlin.collections.ArraysKt;
import kotlin.collections.CollectionsKt;
import kotlin.collections.MapsKt;

/** Returns null when the specification is disabled or cannot be parsed. */
public final class LayoutSpecificationDeserializer implements JsonDeserializer<LayoutSpecification> {
    @Override
    public LayoutSpecification deserialize(JsonElement element, Type type, JsonDeserializationContext context) {
        // A Java null element gives null, while a missing context still throws, because every
        // section below is read through it.
        if (element == null) {
            return null;
        }
        if (context == null) {
            throw new JsonParseException("Context must not be null");
        }
        if (!(element instanceof JsonObject)) {
            Log.error("Expected a JSON object for LayoutSepcification, got " + element);
            return null;
        }
        JsonObject object = (JsonObject) element;
        try {
            // "enable" is read into a boxed Boolean and then unboxed by the test below; if the
            // context returns null for it, the unboxing throws, and the catch turns that into a
            // null result.
            Boolean enabled = context.deserialize(object.get("enable"), boolean.class);
            if (!enabled) {
                Log.info("LayoutSpecification.enable was false, returning null");
                return null;
            }
            ItemLayout[] articleLayouts = context.deserialize(object.get("articleLayouts"), ItemLayout[].class);
            FragmentLayout[] fragmentLayouts = context.deserialize(object.get("fragmentLayouts"), FragmentLayout[].class);
            ExpressionTreeNode ignoreArticles = context.deserialize(object.get("ignoreArticles"), ExpressionTreeNode.class);
            ItemLayout[] titleLayouts = context.deserialize(object.get("titleLayouts"), ItemLayout[].class);
            ItemLayout[] bannerLayouts = context.deserialize(object.get("bannerLayouts"), ItemLayout[].class);
            LayoutColor[] colors = context.deserialize(object.get("colors"), LayoutColor[].class);
            FontFamily[] fonts = context.deserialize(object.get("fonts"), FontFamily[].class);
            // getParameterized builds the runtime type HashMap<String, TextStyle>, so Gson reads
            // each map value as a TextStyle rather than as a generic object.
            Type textStylesType = TypeToken.getParameterized(HashMap.class, String.class, TextStyle.class).getType();
            HashMap<String, TextStyle> textStyles = context.deserialize(object.get("textStyles"), textStylesType);
            Type dateFormatListType = TypeToken.getParameterized(ArrayList.class, ConditionalDateFormat.class).getType();
            // The map's value type is itself parameterized, so the inner
            // ArrayList<ConditionalDateFormat> type is built first and passed in as an argument.
            Type dateFormatMapType = TypeToken.getParameterized(HashMap.class, String.class, dateFormatListType).getType();
            HashMap<String, List<ConditionalDateFormat>> conditionalDateFormats = context.deserialize(object.get("conditionalDateFormats"), dateFormatMapType);
            ScreenLayout[] screenLayouts = context.deserialize(object.get("screenLayouts"), ScreenLayout[].class);
            ConditionalBindings[] bindings = context.deserialize(object.get("bindings"), ConditionalBindings[].class);
            LayoutModifiers layoutModifiers = context.deserialize(object.get("layoutModifiers"), LayoutModifiers.class);
            // Built from the inside out: first HashMap<String, Template>, then an ArrayList of
            // those maps, so "templates" is read as a list of name-to-template maps.
            Type templatesType = TypeToken.getParameterized(ArrayList.class, TypeToken.getParameterized(HashMap.class, String.class, Template.class).getType()).getType();
            ArrayList<HashMap<String, Template>> templates = context.deserialize(object.get("templates"), templatesType);
            // The arrays and the textStyles map are converted to Kotlin lists and maps, while
            // ignoreArticles, conditionalDateFormats and layoutModifiers are passed on exactly as
            // deserialized.
            return new LayoutSpecification(enabled,
                    ArraysKt.toList(articleLayouts),
                    ArraysKt.toList(fragmentLayouts),
                    ignoreArticles,
                    ArraysKt.toList(titleLayouts),
                    ArraysKt.toList(bannerLayouts),
                    ArraysKt.toList(colors),
                    ArraysKt.toList(fonts),
                    MapsKt.toMap(textStyles),
                    conditionalDateFormats,
                    ArraysKt.toList(screenLayouts),
                    ArraysKt.toList(bindings),
                    layoutModifiers,
                    CollectionsKt.toList(templates));
        } catch (Exception exception) {
            // The message and the exception are logged as two separate warnings, and the method
            // returns null instead of propagating the error.
            Log.warn("Caught an error parsing LayoutSpecification");
            Log.warn(exception);
            return null;
        }
    }
}
