/*
 * Provides null-tolerant lookups over Gson trees. arrayWithName and objectWithName return null
 * when a member is absent or of another type. tryObjectWithName throws JsonParseException in those
 * cases instead. The getStringValueOrNull overloads return text only for string primitives, so the
 * number 1 yields null rather than "1".
 */
package fi.selbenix.common;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonPrimitive;

import kotlin.jvm.internal.Intrinsics;

final public class GsonKt {

    public static final @Nullable JsonArray arrayWithName(@NonNull JsonObject json, @NonNull String name) {
        JsonElement element = json.get(name);

        // instanceof is false for a missing member and for JsonNull, so both return null.
        if (element instanceof JsonArray) {
            return (JsonArray) element;
        }

        return null;
    }

    public static final @Nullable String getStringValueOrNull(@NonNull JsonPrimitive primitive) {
        // Numbers and booleans give null rather than their text form.
        return primitive.isString() ? primitive.getAsString() : null;
    }

    public static final @Nullable JsonObject objectWithName(@NonNull JsonObject json, @NonNull String name) {
        JsonElement element = json.get(name);

        if (element instanceof JsonObject) {
            return (JsonObject) element;
        }

        return null;
    }

    public static final @NonNull JsonObject tryObjectWithName(@NonNull JsonObject json, @NonNull String name) {
        // has() is true for a member explicitly set to null, which then lands in the "to be an
        // object" error.
        if (json.has(name)) {
            JsonElement element =  json.get(name);
            if (element instanceof JsonObject) {
                return (JsonObject) element;
            } else {
                throw new JsonParseException(
                        "Expected value with name " + name + " in " + json +
                                " to be an object");
            }
        }
        // Reached only when the name is absent.
        throw new JsonParseException("Expected to find array with name " + name + " in " + json);
    }

    // Reified inline helper; cannot be called without a concrete type.
    @Nullable
    private static final <T> T valueWithName(@NonNull JsonObject json, @NonNull String name) {
        JsonElement element =
                json.get(name);
        Intrinsics.throwUndefinedForReified();
        throw null;
    }

    @Nullable
    public static final String getStringValueOrNull(@NonNull JsonElement element) {
        // Objects, arrays and JsonNull are not primitives, so each of them yields null.
        return element instanceof JsonPrimitive ? getStringValueOrNull((JsonPrimitive) element) : null;
    }
}
