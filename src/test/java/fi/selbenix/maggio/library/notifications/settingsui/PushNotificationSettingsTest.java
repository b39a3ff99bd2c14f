/*
 * Checks PushNotificationSettings over a profile built by PushTestConfig. Topics start at their
 * auto_enable default, user choices override that default, and the choices are stored in the
 * profile. The second test empties the notifications-manager holder, opens the settings fragment
 * in a plain FragmentActivity and taps its master switch, which must not throw.
 */
package fi.selbenix.maggio.library.notifications.settingsui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.widget.Switch;

import androidx.fragment.app.FragmentActivity;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import fi.selbenix.editions.internal.util.LocaleContextHolder;
import fi.selbenix.maggio.library.Provider;
import fi.selbenix.maggio.library.UserProfile;
import fi.selbenix.maggio.library.notifications.PushTestConfig;
import fi.selbenix.maggio.library.standalone.R;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class PushNotificationSettingsTest {
    @Test
    public void topicsFollowTheirDefaultUntilTheUserChoosesAndTheChoiceIsStored() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        UserProfile profile = PushTestConfig.profile(app, "http://127.0.0.1:1/push");
        PushNotificationSettings settings = new PushNotificationSettings(profile, profile.getPushNotificationsConfiguration());

        // news auto-enables and sport does not; an unknown id reads as disabled rather than
        // throwing.
        assertTrue(settings.isTopicEnabled("news"));
        assertFalse(settings.isTopicEnabled("sport"));
        assertFalse(settings.isTopicEnabled("not-a-topic"));

        settings.setTopicEnabled("news", false);
        settings.setTopicEnabled("sport", true);
        // The user-visible switch is stored apart from the topic overrides, which still hold only
        // two entries below.
        settings.setAreUserVisiblePushNotificationsEnabled(false);

        // A second instance over the same profile has only stored data to read, so matching
        // answers show the choices persist.
        PushNotificationSettings again = new PushNotificationSettings(profile, profile.getPushNotificationsConfiguration());
        assertFalse(again.isTopicEnabled("news"));
        assertTrue(again.isTopicEnabled("sport"));
        assertFalse(again.getAreUserVisiblePushNotificationsEnabled());
        Map<String, Boolean> stored = profile.pushTopicEnableOverrides();
        // One entry for each topic the user changed: news set to false and sport set to true.
        assertEquals(2, stored.size());
        assertEquals(Boolean.TRUE, stored.get("sport"));
    }

    @Test
    public void theScreenOpensWithoutAPushSetupAndItsSwitchDoesNotCrash() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        LocaleContextHolder.INSTANCE.configure(app, null);
        // An empty notifications-manager holder, as before AppSetup has wired push.
        PushTestConfig.reset(Provider.INSTANCE.getNotificationsManager());

        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        activity.getSupportFragmentManager().beginTransaction()
                .add(android.R.id.content, PushNotificationSettingsFragment.Companion.newInstance()).commitNow();
        Switch master = activity.findViewById(R.id.push_notifications_ui_master_switch);
        assertNotNull(master);
        // performClick fires the switch's listener; the test passes when this throws nothing while
        // the holder is empty.
        master.performClick();
    }
}
