/*
 * Turns an issue bookmark push payload into a system notification that launches the given
 * activity, passing the issue guid and page as extras. NotificationIssueBookmarkDescription parses
 * the payload, and when a required key is missing no notification is posted.
 */
package fi.selbenix.maggio.library.notifications

import android.app.Activity
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.media.RingtoneManager

import androidx.core.app.NotificationCompat

import fi.selbenix.common.notifications.PushNotificationDataHandler
import fi.selbenix.common.utils.AndroidVersionUtils
import fi.selbenix.maggio.library.standalone.R

class NotificationIssueBookmarkAlertPresenter(val context: Context) : PushNotificationDataHandler {
    // region PushNotificationDataHandler
    override fun handleNotification(
        data: Map<String, String>,
        notificationId: Int,
        notificationIcon: Int,
        activityClass: Class<out Activity>,
        notificationPriority: Int
    ) {
        // create returns null when body, guid or page is missing, so such a payload leaves only a
        // log entry.
        val notificationDescription = NotificationIssueBookmarkDescription.create(data) ?: return
        val builder = NotificationCompat.Builder(
            context, context.getString(R.string.default_notification_channel_id)
        )
        builder.setSmallIcon(notificationIcon)
        // The title is the application's own label; only the body comes from the payload.
        val title = context.getString(context.applicationInfo.labelRes)
        builder.setContentTitle(title)
        builder.setContentText(notificationDescription.body)
        // The body is set as both content text and big text so the notification can expand past
        // one line.
        builder.setStyle(NotificationCompat.BigTextStyle().bigText(notificationDescription.body))
        builder.priority = notificationPriority
        builder.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
        builder.setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
        builder.setCategory(NotificationCompat.CATEGORY_RECOMMENDATION)
        builder.setAutoCancel(true)
        val intent = Intent(context, activityClass)
        // Starts the activity in a fresh task, clearing any task it already had.
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or
                Intent.FLAG_ACTIVITY_CLEAR_TASK
        intent.putExtra(NotificationIssueBookmarkDescription.KEY_ISSUE_GUID, notificationDescription.issueGuid)
        intent.putExtra(NotificationIssueBookmarkDescription.KEY_ISSUE_PAGE, notificationDescription.issuePage)
        // The current time cut to an Int gives each notification its own request code, so
        // PendingIntents for different bookmarks are not matched as equal and do not share extras.
        val requestCode = System.currentTimeMillis().toInt()
        val pendingIntent = PendingIntent.getActivity(
            context, requestCode, intent, AndroidVersionUtils.immutableFlag()
        )
        builder.setContentIntent(pendingIntent)
        val mgr = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // Posts under the description's identifier rather than the notificationId argument, so a
        // second push for the same guid and page replaces the earlier notification.
        mgr.notify(notificationDescription.notificationIdentifier, builder.build())
    }
    // endregion
}
