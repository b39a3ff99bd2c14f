/*
 * Opens URLs, preferring Custom Tabs over a plain browser intent. openUrl passes the URL through
 * the analytics decorator, then opens it either in the cached session or by binding to the default
 * browser's Custom Tabs service. The connection callback opens the stored URL once the service
 * connects. The client, session, pendingUrl and context are static and shared between the binding
 * call and that callback. Only one pending URL is kept, so a second openUrl before the connection
 * arrives replaces the first. Launch failures are logged or sent to the plain browser intent
 * instead of being thrown.
 */
package fi.selbenix.common;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;

import androidx.annotation.NonNull;
import androidx.browser.customtabs.CustomTabsClient;
import androidx.browser.customtabs.CustomTabsIntent;
import androidx.browser.customtabs.CustomTabsService;
import androidx.browser.customtabs.CustomTabsServiceConnection;
import androidx.browser.customtabs.CustomTabsSession;

import fi.selbenix.common.analytics.UrlAnalyticsDecorator;
import fi.selbenix.common.analytics.UrlAnalyticsDecoratorHolder;

import java.util.ArrayList;
import java.util.List;

public final class CommonIntentLauncher {

    public static final CommonIntentLauncher INSTANCE = new CommonIntentLauncher();

    /**
     * Zero means no toolbar colour is applied. configureCommonIntentLauncher sets it.
     */
    private static int customTabsTintColor = 0;

    /**
     * Set by the connection callback and cleared on disconnect. While session is null, openUrl
     * takes the binding path.
     */
    private static CustomTabsClient client;
    private static CustomTabsSession session;

    /**
     * Holds the URL and context between bindCustomTabServiceAndOpenUrl and the connection
     * callback, which clears both after use.
     */
    private static Uri pendingUrl;
    private static Context context;

    private CommonIntentLauncher() {

    }

    private static final CustomTabsServiceConnection connection = new CustomTabsServiceConnection() {
        @Override
        public void onCustomTabsServiceConnected(@NonNull ComponentName name, @NonNull CustomTabsClient customTabsClient) {
            // Opens the URL stored by bindCustomTabServiceAndOpenUrl when a URL and context were
            // stored: in the session when one was created, else in the browser.
            CommonIntentLauncher.INSTANCE.client = customTabsClient;
            // Asks the browser to start ahead of time, before the pending URL is launched.
            CommonIntentLauncher.INSTANCE.client.warmup(0);
            CommonIntentLauncher.INSTANCE.session = CommonIntentLauncher.INSTANCE.client.newSession(null);

            if (CommonIntentLauncher.INSTANCE.session != null && pendingUrl != null && context != null) {
                CommonIntentLauncher.INSTANCE.openUrlWithSession(CommonIntentLauncher.INSTANCE.session, context, pendingUrl);
            } else if (pendingUrl != null && context != null) {
                launchIntent(new Intent(Intent.ACTION_VIEW, pendingUrl), context);
            }


            // Cleared so a later reconnection does not reopen the same URL.
            pendingUrl = null;
            context = null;
        }

        @Override
        public void onServiceDisconnected(@NonNull ComponentName componentName) {
            CommonIntentLauncher.INSTANCE.client = null;
            CommonIntentLauncher.INSTANCE.session = null;
        }
    };

    private void bindCustomTabServiceAndOpenUrl(@NonNull final Context context, @NonNull final Uri url) {
        // A client with no session means newSession returned null earlier. The URL then goes out
        // as a plain VIEW intent instead of binding again.
        if (CommonIntentLauncher.INSTANCE.client != null) {
            launchIntent(new Intent(Intent.ACTION_VIEW, url), context);
            return;
        }

        PackageManager packageManager = context.getPackageManager();

        List<String> packagesSupportingCustomTabs = new ArrayList<>();

        Intent activityIntent = new Intent(
                Intent.ACTION_VIEW, Uri.parse("http://"));

        ResolveInfo defaultViewHandlerInfo = packageManager.resolveActivity(activityIntent, 0);

        if (defaultViewHandlerInfo != null) {
            String packageName = defaultViewHandlerInfo.activityInfo.packageName;

            packagesSupportingCustomTabs.add(packageName);
        }

        Intent serviceIntent = new Intent(CustomTabsService.ACTION_CUSTOM_TABS_CONNECTION);

        String targetPackageName = null;

        for (String packageName : packagesSupportingCustomTabs) {
            serviceIntent.setPackage(packageName);

            // The package qualifies only if it exports a Custom Tabs connection service.
            if (packageManager.resolveService(serviceIntent, 0) != null) {
                targetPackageName = packageName;
                break;
            }
        }

        // With no Custom Tabs service found, the URL opens through a plain VIEW intent.
        if (targetPackageName == null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                android.util.Log.w("CustomTabsClient",
                        "Unable to find any Custom Tabs packages, you may need to add a <queries> element to your manifest. See the docs for CustomTabsClient#getPackageName.");
            }
            openUrlInExternalBrowser(url.toString(), context);
            return;
        }

        CommonIntentLauncher.INSTANCE.pendingUrl = url;
        CommonIntentLauncher.INSTANCE.context = context;

        // Binds with BIND_AUTO_CREATE | BIND_WAIVE_PRIORITY, so the bound browser service does not
        // take on this app's process priority.
        CustomTabsClient.bindCustomTabsService(context, targetPackageName, connection);
    }

    /**
     * Catches every Throwable, for example a missing handler activity, and logs it, so callers
     * never see a launch failure.
     */
    public static void launchIntent(final @NonNull Intent intent, final @NonNull Context context) {
        try {
            context.startActivity(intent);
        } catch (Throwable throwable) {
            Log.warn(throwable);
        }
    }

    public static void openUrl(final @NonNull String url, final @NonNull Context context) {
        UrlAnalyticsDecorator decorator = UrlAnalyticsDecoratorHolder.INSTANCE.decorator();

        String decoratedUrl;

        if (decorator == null) {
            decoratedUrl = url;
        } else {
            decoratedUrl = decorator.decorateUrl(url);
        }

        // A decorator that returns null falls back to the undecorated URL.
        if (decoratedUrl == null) {
            decoratedUrl = url;
        }

        Uri uri = Uri.parse(decoratedUrl);

        CustomTabsSession session = CommonIntentLauncher.INSTANCE.session;

        // A live session opens the URL at once. Without one, the URL waits for the service
        // binding.
        if (session != null) {
            CommonIntentLauncher.INSTANCE.openUrlWithSession(session, context, uri);
        } else {
            CommonIntentLauncher.INSTANCE.bindCustomTabServiceAndOpenUrl(context, uri);
        }
    }

    public static void openUrlInExternalBrowser(final @NonNull String url, final @NonNull Context context) {
        UrlAnalyticsDecorator decorator = UrlAnalyticsDecoratorHolder.INSTANCE.decorator();

        String decoratedUrl;

        if (decorator == null) {
            decoratedUrl = url;
        } else {
            decoratedUrl = decorator.decorateUrl(url);
        }

        if (decoratedUrl == null) {
            decoratedUrl = url;
        }

        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(decoratedUrl));

        launchIntent(intent, context);
    }

    private void openUrlWithSession(@NonNull CustomTabsSession session, @NonNull Context context, @NonNull Uri uri) {
        CustomTabsIntent.Builder builder = new CustomTabsIntent.Builder(session);

        if (customTabsTintColor != 0) {
            // ORing in 0xFF000000 forces full opacity, so 0x3366CC becomes 0xFF3366CC.
            builder.setToolbarColor(0xFF000000 | customTabsTintColor);
        }

        CustomTabsIntent customTabsIntent = builder.build();

        try {
            customTabsIntent.launchUrl(context, uri);
        } catch (Exception e) {
            String url = uri.toString();
            openUrlInExternalBrowser(url, context);
        }
    }

    public static void configureCommonIntentLauncher(int customTabsToolbarColor) {
        customTabsTintColor = customTabsToolbarColor;
    }
}
