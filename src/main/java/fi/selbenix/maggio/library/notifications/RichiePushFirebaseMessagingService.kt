/*
 * Receives Firebase messages and token updates. Messages go to the notifications manager and are
 * dropped when no manager is provided. A new token replaces TOKEN_KEY, and the previous token is
 * stored under PENDING_FOR_DEREGISTER_TOKEN_KEY for PushNotificationRegisterer to deregister
 * before a registration update is requested.
 */
package fi.selbenix.maggio.library.notifications

import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import fi.selbenix.common.utils.AndroidVersionUtils
import fi.selbenix.maggio.library.Provider

class RichiePushFirebaseMessagingService : FirebaseMessagingService() {
    //----------------------------------------------------------------------------------------------
    // Companion Objects

    companion object {
        const val TOKEN_KEY = "push_instance_token"
        const val PENDING_FOR_DEREGISTER_TOKEN_KEY = "pending_token"
    }

    //----------------------------------------------------------------------------------------------
    // Methods

    private val notificationsManager: NotificationsManager?
        get() = Provider.notificationsManager.get()

    override fun onMessageReceived(remoteMessage: RemoteMessage) {
        notificationsManager?.processMessage(remoteMessage)
    }

    override fun onNewToken(token: String) {
        val preferences = AndroidVersionUtils.legacyPreferences(this)
        val oldToken = preferences.getString(TOKEN_KEY, null)
        preferences.edit().putString(TOKEN_KEY, token).apply()
        if (oldToken != token) {
            // On the very first token oldToken is null, and putString with null removes the
            // pending key.
            preferences.edit().putString(PENDING_FOR_DEREGISTER_TOKEN_KEY, oldToken).apply()
        }
        notificationsManager?.updateRegistration()
    }
}
