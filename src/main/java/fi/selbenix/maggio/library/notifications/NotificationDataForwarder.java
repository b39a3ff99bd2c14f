package fi.selbenix.maggio.library.notifications;

import android.app.Activity;
import android.content.Context;

import fi.selbenix.common.Log;
import fi.selbenix.common.notifications.NotificationAlertDescription;
import fi.selbenix.common.notifications.NotificationAlertPresenter;
import fi.selbenix.common.notifications.PushNotificationDataHandler;

import java.util.Map;

import kotlin.jvm.internal.Intrinsics;
import kotlin.collections.CollectionsKt;

/**
 * This class acts as a forwarder for push notification data, determining
 * the appropriate {@link PushNotificationDataHandler} based on the data's content.
 */
public final class NotificationDataForwarder implements PushNotificationDataHandler {

    private final Context context;

    /**
     * Constructs a new instance of {@link NotificationDataForwarder}.
     * @param context The context required for handling the notification data.
     */
    public NotificationDataForwarder(Context context) {
        Intrinsics.checkNotNullParameter(context, "context");
        this.context = context;
    }

    @Override
    public void handleNotification(
            Map<String, String> data,
            int smallIcon,
            int largeIcon,
            Class<? extends Activity> activityClass,
            int notificationBarColor) {
        Intrinsics.checkNotNullParameter(data, "data");
        Intrinsics.checkNotNullParameter(activityClass, "activityClass");

        // At most one handler is chosen, and the first matching branch wins.
        PushNotificationDataHandler handler = null;

        // Issue bookmarks are tested first, so data with all bookmark keys and all download keys
        // goes to the bookmark presenter. Unlike alerts, these need every key present.
        if (data.keySet().containsAll(CollectionsKt.toSet(NotificationIssueBookmarkDescription.Companion.getDataKeys()))) {
            handler = new NotificationIssueBookmarkAlertPresenter(context);
        } else if (data.keySet().containsAll(CollectionsKt.toSet(NotificationIssueDownloader.Companion.getDataKeys()))) {
            handler = new NotificationIssueDownloader(context);
        } else {
            // Any single alert key is enough for an alert notification
            for (String key : data.keySet()) {
                if (NotificationAlertDescription.Companion.getDataKeys().contains(key)) {
                    handler = new NotificationAlertPresenter(context);
                    break;
                }
            }
            // Data matching none of the rules is logged and dropped.
            if (handler == null) {
                Log.warn("Could not handle notification");
            }
        }

        if (handler != null) {
            handler.handleNotification(data, smallIcon, largeIcon, activityClass, notificationBarColor);
        }
    }

    public Context getContext() {
        return context;
    }
}
