package fi.selbenix.common.appconfig;

import com.google.gson.JsonArray;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import kotlin.collections.EmptyList;
import kotlin.jvm.internal.Intrinsics;

/**
 * Turns a JSON array of rule objects into Rules, recursing into each rule's "filter_rules" for
 * nested rules.
 */
final class RuleDeserializer implements JsonDeserializer<List<? extends RemoteReporting.Rule>> {

    public RuleDeserializer() {}

    private final RemoteReporting.Action action(JsonObject json) {
        // "action" is required, and a missing key throws. Lowercasing with Locale.ROOT keeps the
        // match independent of the device locale.
        String lowerCase = json.get("action").getAsString();
        Intrinsics.checkNotNullExpressionValue(lowerCase, "getAsString(...)");
        String lowerCase2 = lowerCase.toLowerCase(Locale.ROOT);
        Intrinsics.checkNotNullExpressionValue(lowerCase2, "this as java.lang.String).toLowerCase(Locale.ROOT)");
        if (Intrinsics.areEqual(lowerCase2, "enable")) {
            return RemoteReporting.Action.Enable.INSTANCE;
        }
        if (Intrinsics.areEqual(lowerCase2, "disable")) {
            return RemoteReporting.Action.Disable.INSTANCE;
        }
        // An unknown action aborts the whole rule list, not just this rule.
        throw new IllegalStateException("Unknown action: " + json.get("action"));
    }

    private final List<RemoteReporting.Rule> filterRules(JsonElement src) {
        // src must be an array, and every element must be an object, or this throws.
        Iterable<JsonElement> list = src.getAsJsonArray();
        Intrinsics.checkNotNullExpressionValue(list, "getAsJsonArray(...)");

        ArrayList<JsonObject> arrayList = new ArrayList<>();
        Iterator<JsonElement> it = list.iterator();
        while (it.hasNext()) {
            arrayList.add(it.next().getAsJsonObject());
        }

        ArrayList<RemoteReporting.Rule> destination = new ArrayList<>(arrayList.size());
        for (JsonObject asJsonObject : arrayList) {
            JsonObject jsonObject = asJsonObject;
            Intrinsics.checkNotNull(jsonObject);
            RemoteReporting.Action action = action(jsonObject);
            RemoteReporting.Matcher matcher = matcher(jsonObject);
            List nextRules = EmptyList.INSTANCE;
            // A "filter_rules" value that is not an array is ignored and gives no nested rules.
            // Nesting depth has no limit.
            if (jsonObject.has("filter_rules") && jsonObject.get("filter_rules").isJsonArray()) {
                JsonArray asJsonArray = jsonObject.get("filter_rules").getAsJsonArray();
                Intrinsics.checkNotNullExpressionValue(asJsonArray, "getAsJsonArray(...)");
                nextRules = filterRules(asJsonArray);
            }
            destination.add(new RemoteReporting.Rule(action, matcher, nextRules));
        }
        return destination;
    }

    private final RemoteReporting.Matcher matcher(JsonObject json) {
        RemoteReporting.Matcher none;
        // Precedence: "all" set to true, then "context_key" (with an optional "context_value"),
        // then "message_has_prefix". Only the first present key is used. "all" set to false falls
        // through to the other keys.
        if (json.has("all") && json.get("all").getAsBoolean()) {
            none = RemoteReporting.Matcher.All.INSTANCE;
        } else if (json.has("context_key")) {
            String asString = json.get("context_key").getAsString();
            if (json.has("context_value")) {
                Intrinsics.checkNotNull(asString);
                String asString2 = json.get("context_value").getAsString();
                Intrinsics.checkNotNullExpressionValue(asString2, "getAsString(...)");
                none = new RemoteReporting.Matcher.ContextKeyValue(asString, asString2);
            } else {
                Intrinsics.checkNotNull(asString);
                none = new RemoteReporting.Matcher.ContextKey(asString);
            }
        } else if (json.has("message_has_prefix")) {
            String asString3 = json.get("message_has_prefix").getAsString();
            Intrinsics.checkNotNullExpressionValue(asString3, "getAsString(...)");
            none = new RemoteReporting.Matcher.MessagePrefix(asString3);
        } else {
            // A rule with none of these keys gets the None matcher.
            none = RemoteReporting.Matcher.None.INSTANCE;
        }
        return none;
    }

    @Override
    public List<RemoteReporting.Rule> deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) {
        Intrinsics.checkNotNullParameter(json, "json");
        Intrinsics.checkNotNullParameter(typeOfT, "typeOfT");
        Intrinsics.checkNotNullParameter(context, "context");
        return filterRules(json);
    }
}
