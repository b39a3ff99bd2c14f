/*
 * Detects an external browser URL in intent extras and hands it, together with the stored context,
 * to CommonIntentLauncher.openUrl.
 */
package fi.selbenix.maggio.library.notifications;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import fi.selbenix.common.CommonIntentLauncher;

import kotlin.jvm.internal.Intrinsics;

public final class IntentUrlOpener {

    private static final String UrlKey = "external_browser_url";

    private final Context context;

    public IntentUrlOpener(Context context) {
        Intrinsics.checkNotNullParameter(context, "context");
        this.context = context;
    }

    /**
     * Only tests that the key exists; its value may still be null or not a string.
     */
    public boolean intentContainsExternalUrl(Intent intent) {
        Intrinsics.checkNotNullParameter(intent, "intent");
        Bundle bundle = intent.getExtras();
        return bundle != null && bundle.containsKey(UrlKey);
    }

    public void openExternalUrlFromIntent(Intent intent) {
        Intrinsics.checkNotNullParameter(intent, "intent");
        Bundle bundle = intent.getExtras();
        if(bundle != null) {
            String urlString = bundle.getString(UrlKey);

            // A missing or non-string value means nothing is opened. The string is passed on as it
            // is, without being parsed here.
            if(urlString != null) {
                CommonIntentLauncher.openUrl(urlString, context);
            }
        }
    }
}
