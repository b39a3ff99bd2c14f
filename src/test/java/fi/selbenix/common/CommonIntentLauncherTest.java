/*
 * Checks how CommonIntentLauncher.openUrl opens a link from an Activity. With no browser offering
 * Custom Tabs, it starts a plain ACTION_VIEW intent. Once the Robolectric package manager resolves
 * a browser activity and that browser's Custom Tabs service, and binding to the service returns a
 * live binder, the started intent carries a Custom Tabs session extra. Both calls share one
 * Activity, and each result is read through nextStarted after the main looper has run.
 */
package fi.selbenix.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;

import androidx.browser.customtabs.CustomTabsIntent;
import androidx.browser.customtabs.CustomTabsService;
import androidx.browser.customtabs.CustomTabsSessionToken;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class CommonIntentLauncherTest {

    /** The browser's Custom Tabs service: accepts every session. */
    public static class BrowserTabsService extends CustomTabsService {
        @Override protected boolean warmup(long flags) { return true; }
        @Override protected boolean newSession(CustomTabsSessionToken token) { return true; }
        @Override protected boolean mayLaunchUrl(CustomTabsSessionToken token, Uri url, Bundle extras, List<Bundle> others) { return true; }
        @Override protected Bundle extraCommand(String command, Bundle args) { return null; }
        @Override protected boolean updateVisuals(CustomTabsSessionToken token, Bundle bundle) { return true; }
        @Override protected boolean requestPostMessageChannel(CustomTabsSessionToken token, Uri origin) { return false; }
        @Override protected int postMessage(CustomTabsSessionToken token, String message, Bundle extras) { return 0; }
        @Override protected boolean validateRelationship(CustomTabsSessionToken token, int relation, Uri origin, Bundle extras) { return false; }
        @Override protected boolean receiveFile(CustomTabsSessionToken token, Uri uri, int purpose, Bundle extras) { return false; }
    }

    /**
     * One package name is used for the view activity, the Custom Tabs service and the bound
     * component, so all three belong to the same browser.
     */
    private static final String BROWSER = "org.example.browser";

    private Intent nextStarted(Activity activity) {
        // Idling the main looper first runs any work openUrl posted, such as a service connection
        // callback, before the shadow's next started activity is taken; Robolectric returns null
        // when nothing was started.
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void opensInTheBrowserWithoutCustomTabsThenInACustomTabOnceOffered() {
        Application app = RuntimeEnvironment.getApplication();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

        // no browser offers Custom Tabs: a plain view intent
        CommonIntentLauncher.openUrl("https://example.com/a", activity);
        Intent plain = nextStarted(activity);
        assertEquals(Intent.ACTION_VIEW, plain.getAction());
        assertEquals(Uri.parse("https://example.com/a"), plain.getData());
        assertFalse(plain.hasExtra(CustomTabsIntent.EXTRA_SESSION));

        // the default browser offers a Custom Tabs service
        ResolveInfo viewer = new ResolveInfo();
        viewer.activityInfo = new ActivityInfo();
        viewer.activityInfo.packageName = BROWSER;
        viewer.activityInfo.name = BROWSER + ".Main";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("http://")), viewer);
        ResolveInfo tabs = new ResolveInfo();
        tabs.serviceInfo = new ServiceInfo();
        tabs.serviceInfo.packageName = BROWSER;
        tabs.serviceInfo.name = BROWSER + ".Tabs";
        // The service action is registered with the browser's package set on the intent, so it
        // matches only a query that names that package.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(
                new Intent("android.support.customtabs.action.CustomTabsService").setPackage(BROWSER), tabs);
        // setupService creates the service and runs onCreate; its onBind binder is then handed
        // back for any bindService to the browser's .Tabs component, which lets a session be made.
        BrowserTabsService service = Robolectric.setupService(BrowserTabsService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(BROWSER, BROWSER + ".Tabs"), service.onBind(new Intent()));

        CommonIntentLauncher.openUrl("https://example.com/b", activity);
        Intent tab = nextStarted(activity);
        assertNotNull(tab);
        assertEquals(Uri.parse("https://example.com/b"), tab.getData());
        // The plain intent above lacked this extra, so its presence here shows the second call
        // went through a Custom Tabs session.
        assertTrue(tab.hasExtra(CustomTabsIntent.EXTRA_SESSION));
    }
}
