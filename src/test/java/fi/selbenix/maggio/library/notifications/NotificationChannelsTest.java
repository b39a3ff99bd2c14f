/*
 * Checks NotificationUtils' channel helpers in the same way the app start uses them. A channel
 * created with a last argument of false gets default importance, one created with true gets low
 * importance, and a channel that is deleted is gone. All three channels are read back through
 * NotificationManager after every call has run.
 */
package fi.selbenix.maggio.library.notifications;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The channels the app start sets up (MaggioStandaloneApp.configureNotificationChannels). */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class NotificationChannelsTest {
    @Test
    public void newsChannelSoundsDownloadsChannelIsSilentAndAnOldChannelGoes() {
        Application app = RuntimeEnvironment.getApplication();
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);

        // The last argument is false, and the channel is read back below with IMPORTANCE_DEFAULT.
        NotificationUtils.configureNotificationChannel(app, "default_channel", "News and announcements", false);
        // Passing true yields IMPORTANCE_LOW for this channel.
        NotificationUtils.configureNotificationChannel(app, "downloads_channel", "Downloads", true);
        // Created first, so the delete below removes a channel that actually exists.
        NotificationUtils.configureNotificationChannel(app, "fcm_fallback_notification_channel", "Old", false);
        NotificationUtils.deleteNotificationChannel(app, "fcm_fallback_notification_channel");

        assertEquals(NotificationManager.IMPORTANCE_DEFAULT, manager.getNotificationChannel("default_channel").getImportance());
        assertEquals("News and announcements", manager.getNotificationChannel("default_channel").getName().toString());
        assertEquals(NotificationManager.IMPORTANCE_LOW, manager.getNotificationChannel("downloads_channel").getImportance());
        // getNotificationChannel returns null once the channel is deleted.
        assertNull(manager.getNotificationChannel("fcm_fallback_notification_channel"));
    }
}
