/*
 * Implementations get everything needed to build the notification, so one handler can replace
 * another. NotificationAlertPresenter passes the icon and priority straight to NotificationCompat.
 */
package fi.selbenix.common.notifications

import android.app.Activity

/**
 * Acts on the data of a push message, e.g. by posting a notification that opens activityClass.
 * notificationId is the string resource of the notification channel id.
 */
interface PushNotificationDataHandler {
    fun handleNotification(
        data: Map<String, String>,
        notificationId: Int,
        notificationIcon: Int,
        activityClass: Class<out Activity>,
        notificationPriority: Int,
    )
}
