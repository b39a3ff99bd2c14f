/*
 * Supplies push notification settings from a UserProfile: the configuration comes straight from
 * the profile, the data handler is a NotificationDataForwarder, and the data keys are the ones
 * NotificationsManager copies out of a Bundle message.
 */
package fi.selbenix.maggio.library.notifications;

import android.content.Context;

import fi.selbenix.common.notifications.NotificationAlertDescription;
import fi.selbenix.common.notifications.PushNotificationDataHandler;
import fi.selbenix.common.notifications.PushNotificationsConfiguration;
import fi.selbenix.maggio.library.UserProfile;

import java.util.Collection;
import java.util.List;

import kotlin.jvm.internal.Intrinsics;
import kotlin.collections.CollectionsKt;

public final class PushNotificationConfigProvider implements IPushNotificationConfigProvider {
    private final UserProfile userProfile;

    public PushNotificationConfigProvider(UserProfile userProfile) {
        Intrinsics.checkNotNullParameter(userProfile, "userProfile");
        this.userProfile = userProfile;
    }

    @Override  // fi.selbenix.maggio.library.notifications.IPushNotificationConfigProvider
    public PushNotificationDataHandler createPushNotificationDataHandler(Context context) {
        Intrinsics.checkNotNullParameter(context, "context");
        // Each call creates a new forwarder bound to the given context.
        return new NotificationDataForwarder(context);
    }

    @Override  // fi.selbenix.maggio.library.notifications.IPushNotificationConfigProvider
    public PushNotificationsConfiguration getPushNotificationConfig() {
        return this.userProfile.getPushNotificationsConfiguration();
    }

    public final UserProfile getUserProfile() {
        return this.userProfile;
    }

    @Override  // fi.selbenix.maggio.library.notifications.IPushNotificationConfigProvider
    public List<String> getPushNotificationDataKeys() {
        Collection<String> dataKeys = (Collection) NotificationIssueDownloader.Companion.getDataKeys();
        // Builds a new list with the alert description keys first and the issue downloader keys
        // after them; a key present in both lists appears twice, which only makes the Bundle copy
        // write the same value again.
        return CollectionsKt.plus((Iterable) NotificationAlertDescription.Companion.getDataKeys(), dataKeys);
    }
}
