/*
 * Detects a tab id in intent extras and passes it as a String to the callback that shows the tab.
 */
package fi.selbenix.maggio.library.notifications;

import android.content.Intent;
import android.os.Bundle;

import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.functions.Function1;

public final class IntentTabOpener {
    private static final String TabIdKey = "tab-id";
    private final Function1 callback;

    public IntentTabOpener(Function1 callback) {
        Intrinsics.checkNotNullParameter(callback, "callback");
        this.callback = callback;
    }

    public boolean checkTabIdFromIntent(Intent intent) {
        Intrinsics.checkNotNullParameter(intent, "intent");
        Bundle bundle = intent.getExtras();
        return bundle != null && bundle.containsKey(TabIdKey);
    }

    public void openTabFromIntent(Intent intent) {
        Intrinsics.checkNotNullParameter(intent, "intent");
        Bundle bundle = intent.getExtras();
        if (bundle != null) {
            // getString returns null when the key holds no String. Such an intent passes
            // checkTabIdFromIntent but invokes no callback.
            String tabId = bundle.getString(TabIdKey);
            if (tabId != null) {
                callback.invoke(tabId);
            }
        }
    }
}
