package fi.selbenix.common.extensions;

import android.net.Uri;

import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.functions.Function1;
import kotlin.text.StringsKt;

public final class StringKt {
    public static final String encodeUrlQueryAllowed(String str) {
        // Characters in this set are left as they are and all others are percent-encoded. For
        // example, "a b#c" becomes "a%20b%23c".
        return Uri.encode(str, "!$&\\'()*+,-./0123456789:;=?@ABCDEFGHIJKLMNOPQRSTUVWXYZ_abcdefghijklmnopqrstuvwxyz~");
    }

    /**
     * Runs the block only for a non-null, non-blank string. Whitespace-only counts as blank.
     */
    public static final String ifNotNullOrBlank(String str, Function1 function1) {
        Intrinsics.checkNotNullParameter(function1, "block");
        if (str == null || StringsKt.isBlank(str)) {
            str = null;
        }
        if (str != null) {
            function1.invoke(str);
        }
        return str;
    }

    public static final String prefix(String str, int i) {
        Intrinsics.checkNotNullParameter(str, "<this>");
        // A negative i throws, and an i beyond the length returns the whole string.
        if (i <= str.length()) {
            String substring = str.substring(0, i);
            Intrinsics.checkNotNullExpressionValue(substring, "this as java.lang.String\u2026ing(startIndex, endIndex)");
            return substring;
        }
        return str;
    }

    public static final String ifNotNullOrBlank(String str) {
        if (str == null || StringsKt.isBlank(str)) {
            return null;
        }
        return str;
    }
}
