/*
 * Opens a URL in a Custom Tab that uses the app's toolbar colours and shows the page title. If
 * launching the tab throws, the URL is handed to CommonIntentLauncher.openUrl instead.
 */
package fi.selbenix.common.ui;

import android.app.Activity;
import android.net.Uri;

import androidx.browser.customtabs.CustomTabColorSchemeParams;
import androidx.browser.customtabs.CustomTabsIntent;

import fi.selbenix.common.CommonIntentLauncher;
import fi.selbenix.common.R;

import java.net.URL;

import kotlin.jvm.internal.Intrinsics;

public final class CustomTabLauncher {
    public static final CustomTabLauncher INSTANCE = new CustomTabLauncher();

    private CustomTabLauncher() {
    }

    public final void openWebView(Activity activity, URL url) {
        Intrinsics.checkNotNullParameter(activity, "activity");
        Intrinsics.checkNotNullParameter(url, "url");
        CustomTabsIntent.Builder builder = new CustomTabsIntent.Builder();
        // OR-ing with 0xFF000000 sets the alpha byte to fully opaque, so a resource colour
        // 0x80336699 becomes 0xFF336699. The secondary toolbar colour is used as given.
        Integer toolbarColor = activity.getResources().getColor(R.color.richieCommonCustomTabToolbarColor) | -16777216;
        builder.setDefaultColorSchemeParams(new CustomTabColorSchemeParams.Builder()
                .setToolbarColor(toolbarColor)
                .setSecondaryToolbarColor(activity.getResources().getColor(R.color.richieCommonCustomTabSecondaryToolbarColor))
                .build());
        // Show the page title in the toolbar
        builder.setShowTitle(true);
        CustomTabsIntent build = builder.build();
        Uri parse = Uri.parse(url.toString());
        try {
            build.launchUrl(activity, parse);
        } catch (Exception unused) {
            String url2 = url.toString();
            Intrinsics.checkNotNullExpressionValue(url2, "toString(...)");
            CommonIntentLauncher.openUrl(url2, activity);
        }
    }
}
