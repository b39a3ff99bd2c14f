/*
 * Checks NotificationIssueBookmarkAlertPresenter, which turns issue-bookmark push data into a
 * system notification, by reading posted notifications back from Robolectric's NotificationManager
 * shadow. deliver passes the data together with the channel id resource, the small icon, the
 * target activity class and a final 0, as handleNotification takes them. The first test posts the
 * same data twice and expects a single notification whose tap intent carries the guid and the
 * page. The second test leaves out the page and expects nothing to be posted.
 */
package fi.selbenix.maggio.library.notifications;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import fi.selbenix.maggio.library.standalone.R;

/** An issue-bookmark push (body, issue-guid, issue-page) as NotificationsManager hands it on. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class IssueBookmarkAlertTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Robolectric's shadow of this service records every posted notification; the tests count and
     * read them through it.
     */
    private final NotificationManager notificationManager =
            (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);

    private void deliver(Map<String, String> data) {
        new NotificationIssueBookmarkAlertPresenter(app).handleNotification(data,
                R.string.default_notification_channel_id, R.drawable.issue_download_notification_small_icon,
                Activity.class, 0);
    }

    @Test
    public void bookmarkPushShowsItsAlertThatOpensTheIssueAtItsPage() {
        Map<String, String> data = new HashMap<>();
        data.put("body", "Read page 12 of today's issue");
        data.put("issue-guid", "0e9a4f1c-2b7d-4c1e-9f00-5a8b6c7d8e9f");
        data.put("issue-page", "12");
        data.put("task_id", "task-1");
        deliver(data);
        // the same bookmark again replaces its notification
        deliver(data);

        // Two deliveries of identical data leave one notification, so the second post replaces the
        // first rather than adding another.
        assertEquals(1, shadowOf(notificationManager).size());
        Notification notification = shadowOf(notificationManager).getAllNotifications().get(0);
        // The channel id resource resolves to default_channel.
        assertEquals("default_channel", notification.getChannelId());
        // The title comes from the app's resources; the push data has no title key.
        assertEquals("Maggio Library", shadowOf(notification).getContentTitle().toString());
        assertEquals("Read page 12 of today's issue", shadowOf(notification).getContentText().toString());
        // getSavedIntent returns the intent inside the PendingIntent that a tap sends.
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals("0e9a4f1c-2b7d-4c1e-9f00-5a8b6c7d8e9f", tap.getStringExtra("issue-guid"));
        assertEquals("12", tap.getStringExtra("issue-page"));
        // FLAG_ACTIVITY_CLEAR_TASK makes the tap start the target activity in a fresh task.
        assertTrue((tap.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
    }

    @Test
    public void bookmarkPushWithoutItsPageShowsNothing() {
        Map<String, String> data = new HashMap<>();
        data.put("body", "Read this");
        data.put("issue-guid", "0e9a4f1c-2b7d-4c1e-9f00-5a8b6c7d8e9f");
        deliver(data);

        // Without issue-page the presenter posts nothing at all.
        assertEquals(0, shadowOf(notificationManager).size());
    }
}
