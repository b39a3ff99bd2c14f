package fi.selbenix.common.extensions;

import android.annotation.SuppressLint;
import android.content.SharedPreferences;

import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.functions.Function1;

public final class SharedPreferencesKt {
    /**
     * All edits made in the block go into one editor, and apply writes them asynchronously.
     */
    public static final void editAndApply(SharedPreferences sharedPreferences, Function1 function1) {
        Intrinsics.checkNotNullParameter(sharedPreferences, "<this>");
        Intrinsics.checkNotNullParameter(function1, "editBlock");
        SharedPreferences.Editor edit = sharedPreferences.edit();
        Intrinsics.checkNotNull(edit);
        function1.invoke(edit);
        edit.apply();
    }

    /**
     * commit writes synchronously on the calling thread, which lint flags.
     */
    @SuppressLint("ApplySharedPref")
    public static final void editAndCommit(SharedPreferences sharedPreferences, Function1 function1) {
        Intrinsics.checkNotNullParameter(sharedPreferences, "<this>");
        Intrinsics.checkNotNullParameter(function1, "editBlock");
        SharedPreferences.Editor edit = sharedPreferences.edit();
        Intrinsics.checkNotNull(edit);
        function1.invoke(edit);
        edit.commit();
    }
}
