/*
 * Checks a data-only Firebase message passed through RichiePushFirebaseMessagingService. The
 * notification is held back until MaggioStandalone is told the app is ready to launch. It then
 * shows on the default channel with the push's title and body, and its tap intent targets
 * LaunchActivity and carries the article id. PushTestConfig first builds the profile and fills the
 * Provider holders, as at process start.
 */
package fi.selbenix.maggio.library.notifications;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.google.firebase.messaging.RemoteMessage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import fi.selbenix.maggio.library.MaggioStandalone;
import fi.selbenix.maggio.library.UserProfile;
import fi.selbenix.maggio.library.ui.LaunchActivity;

/** A push as Firebase hands it to the app's messaging service. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class PushReceivedTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void alertPushWaitsForTheAppThenShowsOnTheNewsChannelAndItsTapNamesTheArticle() throws Exception {
        UserProfile profile = PushTestConfig.profile(app, "http://127.0.0.1:1/register");
        PushTestConfig.wire(app, profile);
        // Called before onAppReadyToLaunch, in the same order PushRegistrationTest uses.
        MaggioStandalone.INSTANCE.setSdCardMissing();
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);

        // create() runs the service's onCreate before it receives any message.
        RichiePushFirebaseMessagingService service = Robolectric.buildService(RichiePushFirebaseMessagingService.class).create().get();
        // Only data keys are set, with no notification payload, so the app builds the notification
        // itself from title, body and publisher_item_id.
        service.onMessageReceived(new RemoteMessage.Builder("1234567890@fcm.googleapis.com")
                .setMessageId("m-1")
                .addData("task_id", "task-1")
                .addData("title", "Breaking")
                .addData("body", "The council voted tonight")
                .addData("publisher_item_id", "a-1")
                .build());
        // Idling runs everything posted to the main looper, so a count of zero below is not just
        // work still waiting in the queue.
        shadowOf(Looper.getMainLooper()).idle();
        // Not before the app has started.
        assertEquals(0, shadowOf(notifications).size());

        // Marking the app ready releases the held message; the following idle runs the post.
        MaggioStandalone.INSTANCE.onAppReadyToLaunch();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, shadowOf(notifications).size());
        Notification notification = shadowOf(notifications).getAllNotifications().get(0);
        assertEquals("default_channel", notification.getChannelId());
        assertEquals("Breaking", shadowOf(notification).getContentTitle().toString());
        assertEquals("The council voted tonight", shadowOf(notification).getContentText().toString());
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        // The tap opens LaunchActivity, with the article id carried as an extra.
        assertEquals(LaunchActivity.class.getName(), tap.getComponent().getClassName());
        assertEquals("a-1", tap.getStringExtra("publisher_item_id"));
    }
}
