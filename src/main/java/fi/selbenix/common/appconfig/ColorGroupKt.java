package fi.selbenix.common.appconfig;

import com.google.gson.JsonObject;

import fi.selbenix.common.Log;

import kotlin.jvm.internal.Intrinsics;

public final class ColorGroupKt {
    /**
     * Adds '#' to a six-digit hex string, or to an eight-digit one after moving its last two
     * characters to the front. For example, "11223344" becomes "#44112233". Any other length,
     * including one that already starts with '#', logs a warning and gives "#000000".
     */
    public static final String getColorString(String colorString) {
        Intrinsics.checkNotNullParameter(colorString, "colorString");
        int length = colorString.length();
        String colorString2;
        if (length == 6) {
            colorString2 = '#' + colorString;
        } else if (length == 8) {
            // Moves the last two characters (alpha) to the front
            colorString2 = "#" + colorString.subSequence(length - 2, length) + colorString.subSequence(0, length - 2);
        } else {
            Log.warn("color not supported = ".concat(colorString));
            colorString2 = "#000000";
        }
        return colorString2;
    }

    public static final String getColorString(String key, JsonObject jsonObject) {
        Intrinsics.checkNotNullParameter(key, "key");
        Intrinsics.checkNotNullParameter(jsonObject, "jsonObject");
        // A missing key makes get() return null, which throws here.
        String asString = jsonObject.get(key).getAsString();
        Intrinsics.checkNotNull(asString);
        return getColorString(asString);
    }
}
