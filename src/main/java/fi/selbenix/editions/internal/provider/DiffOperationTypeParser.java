/*
 * Gson deserializer that turns a diff operation's JSON string into DiffOperationType. "+" becomes
 * ADD and "-" becomes REMOVE, while a missing element or any other string throws a plain
 * Exception.
 */
package fi.selbenix.editions.internal.provider;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;

import java.lang.reflect.Type;

import kotlin.jvm.internal.Intrinsics;

public final class DiffOperationTypeParser implements JsonDeserializer<DiffOperationType> {
    @Override
    public DiffOperationType deserialize(JsonElement jsonElement, Type type, JsonDeserializationContext jsonDeserializationContext) {
        String asString = jsonElement == null ? null : jsonElement.getAsString();
        if (asString == null) {
            throw sneakyThrow(new Exception("could not get operation"));
        }
        if (Intrinsics.areEqual(asString, "+")) {
            return DiffOperationType.ADD;
        }
        if (Intrinsics.areEqual(asString, "-")) {
            return DiffOperationType.REMOVE;
        }
        throw sneakyThrow(new Exception("operation not permited"));
    }

    // Throws a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // T is inferred as RuntimeException at each call site, so the checked Exception escapes
        // without a throws clause. The RuntimeException return type lets callers write throw,
        // which ends the branch for the compiler.
        throw (T) thrown;
    }
}
