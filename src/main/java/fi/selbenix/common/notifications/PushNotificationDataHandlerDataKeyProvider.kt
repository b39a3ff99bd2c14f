/*
 * NotificationAlertDescription's companion implements this with its title, body and action keys.
 */
package fi.selbenix.common.notifications

/**
 * Names the push data keys that a handler reads.
 */
interface PushNotificationDataHandlerDataKeyProvider {
    fun getDataKeys(): List<String>
}
