/*
 * Turns push data into a posted notification. NotificationAlertDescription.create parses the
 * fields, and a NotificationCompat builder sets text, sound and visibility. An Intent carries the
 * action extras to activityClass, and NotificationManager.notify posts the result. The
 * description's notificationIdentifier serves as both the PendingIntent request code and the
 * notification id, so a repeat of the same push replaces the one already shown.
 */
package fi.selbenix.common.notifications

import android.app.Activity
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.media.RingtoneManager
import androidx.core.app.NotificationCompat
import fi.selbenix.common.Log
import fi.selbenix.common.utils.AndroidVersionUtils

/**
 * Posts an alert push as a notification. Tapping it starts activityClass in a new task with the
 * push's action keys as extras, where the app's intent openers find them.
 */
class NotificationAlertPresenter(private val context: Context) : PushNotificationDataHandler {

    override fun handleNotification(
        data: Map<String, String>,
        notificationId: Int,
        notificationIcon: Int,
        activityClass: Class<out Activity>,
        notificationPriority: Int,
    ) {
        val description = NotificationAlertDescription.create(data)
        if (description == null) {
            Log.warn("Alert push without a title or a text")
            return
        }
        // The app's own label stands in for a missing title.
        val title = description.title ?: context.applicationInfo.loadLabel(context.packageManager).toString()
        // notificationId is a string resource whose text is the channel id. On Android 8 and
        // later, a channel with that id must already exist for the notification to appear.
        val builder = NotificationCompat.Builder(context, context.getString(notificationId))
            .setSmallIcon(notificationIcon)
            .setContentTitle(title)
            .setContentText(description.body)
            .setStyle(NotificationCompat.BigTextStyle().bigText(description.body))
            .setPriority(notificationPriority)
            .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
            .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
            .setAutoCancel(true)

        val intent = Intent(context, activityClass)
        // CLEAR_TASK together with NEW_TASK ends any task the activity already has, so it starts
        // fresh with these extras.
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
        description.actionExtras.forEach { (key, value) -> intent.putExtra(key, value) }
        // A request code of its own per notification, as extras do not tell PendingIntents apart.
        val pendingIntent = PendingIntent.getActivity(
            context, description.notificationIdentifier, intent, AndroidVersionUtils.immutableFlag()
        )
        builder.setContentIntent(pendingIntent)

        val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        manager.notify(description.notificationIdentifier, builder.build())
    }
}
