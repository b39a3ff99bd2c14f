/*
 * Gson deserializer that turns a JSON array of rule objects into a list of RemoteReporting.Rule,
 * each with an action, a matcher and child rules. deserialize passes the root to filterRules,
 * which builds each rule with action and matcher and recurses into any "filter_rules" array, so
 * rules form a tree of any depth. Malformed entries are not skipped: a non-object element, a
 * missing action or an unknown action makes the whole deserialization throw.
 */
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

final class RuleDeserializer implements JsonDeserializer<List<? extends RemoteReporting.Rule>> {

    public RuleDeserializer() {}

    private final RemoteReporting.Action action(JsonObject json) {
        // Lowercasing with Locale.ROOT makes the match case-insensitive and independent of the
        // device locale, so "Enable" and "ENABLE" both map to Enable; a missing "action" key makes
        // get return null and this line throw NullPointerException.
        String action = json.get("action").getAsString().toLowerCase(Locale.ROOT);
        if (Intrinsics.areEqual(action, "enable")) {
            return RemoteReporting.Action.Enable.INSTANCE;
        }
        if (Intrinsics.areEqual(action, "disable")) {
            return RemoteReporting.Action.Disable.INSTANCE;
        }
        // The message shows the raw JSON value, before lowercasing.
        throw new IllegalStateException("Unknown action: " + json.get("action"));
    }

    private final List<RemoteReporting.Rule> filterRules(JsonElement src) {
        // getAsJsonArray throws IllegalStateException when the element is not an array, including
        // at the root.
        Iterable<JsonElement> list = src.getAsJsonArray();
        Intrinsics.checkNotNullExpressionValue(list, "getAsJsonArray(...)");

        // Every element is converted to an object before any rule is built, so a single non-object
        // element fails the whole list.
        ArrayList<JsonObject> ruleObjects = new ArrayList<>();
        Iterator<JsonElement> it = list.iterator();
        while (it.hasNext()) {
            ruleObjects.add(it.next().getAsJsonObject());
        }

        ArrayList<RemoteReporting.Rule> destination = new ArrayList<>(ruleObjects.size());
        for (JsonObject ruleObject : ruleObjects) {
            Intrinsics.checkNotNull(ruleObject);
            RemoteReporting.Action action = action(ruleObject);
            RemoteReporting.Matcher matcher = matcher(ruleObject);
            // A rule without a "filter_rules" array, or with one of another type, gets an empty
            // child list rather than null.
            List nextRules = EmptyList.INSTANCE;
            if (ruleObject.has("filter_rules") && ruleObject.get("filter_rules").isJsonArray()) {
                JsonArray filterRulesArray = ruleObject.get("filter_rules").getAsJsonArray();
                Intrinsics.checkNotNullExpressionValue(filterRulesArray, "getAsJsonArray(...)");
                // For example, "filter_rules": [{"action": "disable", "message_has_prefix": "x"}]
                // gives this rule one child with Disable and MessagePrefix("x").
                nextRules = filterRules(filterRulesArray);
            }
            destination.add(new RemoteReporting.Rule(action, matcher, nextRules));
        }
        return destination;
    }

    /**
     * The first match in a fixed order wins: "all" set to true, then "context_key"
     * (ContextKeyValue when "context_value" is also present), then "message_has_prefix", otherwise
     * None. For example, {"all": false, "message_has_prefix": "net"} falls through to
     * MessagePrefix("net"), and a "context_value" without a "context_key" is ignored.
     */
    private final RemoteReporting.Matcher matcher(JsonObject json) {
        RemoteReporting.Matcher matcher;
        if (json.has("all") && json.get("all").getAsBoolean()) {
            matcher = RemoteReporting.Matcher.All.INSTANCE;
        } else if (json.has("context_key")) {
            String contextKey = json.get("context_key").getAsString();
            if (json.has("context_value")) {
                Intrinsics.checkNotNull(contextKey);
                String contextValue = json.get("context_value").getAsString();
                Intrinsics.checkNotNullExpressionValue(contextValue, "getAsString(...)");
                matcher = new RemoteReporting.Matcher.ContextKeyValue(contextKey, contextValue);
            } else {
                Intrinsics.checkNotNull(contextKey);
                matcher = new RemoteReporting.Matcher.ContextKey(contextKey);
            }
        } else if (json.has("message_has_prefix")) {
            String prefix = json.get("message_has_prefix").getAsString();
            Intrinsics.checkNotNullExpressionValue(prefix, "getAsString(...)");
            matcher = new RemoteReporting.Matcher.MessagePrefix(prefix);
        } else {
            matcher = RemoteReporting.Matcher.None.INSTANCE;
        }
        return matcher;
    }

    @Override
    public List<RemoteReporting.Rule> deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) {
        Intrinsics.checkNotNullParameter(json, "json");
        Intrinsics.checkNotNullParameter(typeOfT, "typeOfT");
        Intrinsics.checkNotNullParameter(context, "context");
        return filterRules(json);
    }
}
