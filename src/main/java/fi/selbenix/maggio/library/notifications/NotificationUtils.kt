/*
 * Creates and deletes Android notification channels, and does nothing below API 26, where channels
 * do not exist. The JvmName annotation exposes both top-level functions to Java as static methods
 * of NotificationUtils.
 */
@file:JvmName("NotificationUtils")

package fi.selbenix.maggio.library.notifications

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.os.Build

fun configureNotificationChannel(context: Context,
                                 channelId: String,
                                 name: String,
                                 silent: Boolean)
{
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return

    // Silent channels get low importance, which shows notifications without sound; other channels
    // get default importance.
    val importance = if (silent) NotificationManager.IMPORTANCE_LOW else NotificationManager.IMPORTANCE_DEFAULT
    val channel = NotificationChannel(channelId, name, importance)
    val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
    // Calling this again with an existing id updates that channel rather than adding a second one.
    notificationManager.createNotificationChannel(channel)
}

/*
 * Delete the notification channel with the given id
 */
fun deleteNotificationChannel(context: Context, channelId: String) {
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return

    val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
    notificationManager.deleteNotificationChannel(channelId)
}
