/*
 * The push code reads this from the app. Both properties may be null, but a data handler is always
 * returned for the given context.
 */
package fi.selbenix.maggio.library.notifications

import android.content.Context
import fi.selbenix.common.notifications.PushNotificationDataHandler
import fi.selbenix.common.notifications.PushNotificationsConfiguration

/**
 * What the push code needs from the app: the push configuration of the current app config, the
 * handler that turns push data into notifications or downloads, and the data keys a push may carry.
 */
interface IPushNotificationConfigProvider {
    val pushNotificationConfig: PushNotificationsConfiguration?
    val pushNotificationDataKeys: List<String>?

    fun createPushNotificationDataHandler(context: Context): PushNotificationDataHandler
}
