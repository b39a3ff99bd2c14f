package fi.selbenix.common.extensions;

import java.util.ArrayList;
import java.util.List;

import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

import org.json.JSONArray;
import org.json.JSONObject;

public final class JSONKt {
    public static final String nonEmptyString(JSONObject jSONObject, String str) {
        Intrinsics.checkNotNullParameter(jSONObject, "<this>");
        Intrinsics.checkNotNullParameter(str, "key");
        // A missing key is read as "", so missing and blank values both give null.
        String optString = jSONObject.optString(str, "");
        if (StringsKt.isBlank(optString)) {
            return null;
        }
        return optString;
    }

    // Reified inline function: the non-inlined body fails for any non-empty array.
    public static final <T> List<T> toList(JSONArray jSONArray) {
        try {
            Intrinsics.checkNotNullParameter(jSONArray, "<this>");
            ArrayList<T> arrayList = new ArrayList<>();
            if (jSONArray.length() > 0) {
                jSONArray.get(0);
                Intrinsics.throwUndefinedForReified();
                throw null;
            }
            return arrayList;
        } catch (Throwable th) {
            throw sneakyThrow(th);
        }
    }

    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
