/*
 * Detects a section front URL in intent extras and passes it, as a
 * UniversalLinkParserResult.SectionFrontUrl parcelable, to the callback. The check only tests that
 * the key is present, so an intent can pass it yet never reach the callback when the value is null
 * or of another type.
 */
package fi.selbenix.maggio.library.notifications;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;

import fi.selbenix.maggio.library.util.UniversalLinkParserResult;

import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.functions.Function1;

public final class IntentSectionUrlOpener {
    private static final String SectionUrlDataKey = "section-url-data";
    private final Function1 callback;

    public IntentSectionUrlOpener(Function1 callback) {
        Intrinsics.checkNotNullParameter(callback, "callback");
        this.callback = callback;
    }

    public boolean checkSectionUrlFromIntent(Intent intent) {
        Intrinsics.checkNotNullParameter(intent, "intent");
        Bundle bundle = intent.getExtras();
        return bundle != null && bundle.containsKey(SectionUrlDataKey);
    }

    public void openSectionUrlFromIntent(Intent intent) {
        Intrinsics.checkNotNullParameter(intent, "intent");
        Bundle bundle = intent.getExtras();
        if (bundle != null) {
            UniversalLinkParserResult.SectionFrontUrl data = null;
            // From API 33 the typed getParcelable is used. Older versions read the value untyped
            // and keep it only if it is a SectionFrontUrl, so a value of another type is skipped
            // instead of causing a ClassCastException.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                data = bundle.getParcelable(SectionUrlDataKey, UniversalLinkParserResult.SectionFrontUrl.class);
            } else {
                //noinspection deprecation
                Parcelable parcelable = bundle.getParcelable(SectionUrlDataKey);
                if (parcelable instanceof UniversalLinkParserResult.SectionFrontUrl) {
                    data = (UniversalLinkParserResult.SectionFrontUrl) parcelable;
                }
            }
            if (data != null) {
                callback.invoke(data);
            }
        }
    }
}
