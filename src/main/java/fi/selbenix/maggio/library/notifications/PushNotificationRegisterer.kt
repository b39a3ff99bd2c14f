/*
 * Keeps the server-side push registration in step with the device's Firebase token, its enabled
 * topics, the OS and app version, and the external user id. updateRegistrationIfNeeded compares
 * the stored token and the topics from config against values cached in this object, and compares
 * OS version, app version and sender id against values saved in preferences. On any difference it
 * builds a JSON body and hands it to NotificationRequestHandler. A token that the messaging
 * service has left under the pending key is deregistered once and then removed. Construction
 * subscribes to the external user id observable, so each emission reruns the check.
 */
package fi.selbenix.maggio.library.notifications

import android.content.Context
import android.os.Build
import fi.selbenix.common.Log
import fi.selbenix.common.UserAgent
import fi.selbenix.common.analytics.AppInstallIdentifier
import fi.selbenix.common.notifications.PushNotificationsConfiguration
import fi.selbenix.common.rx.disposeIn
import fi.selbenix.common.rx.subscribeBy
import fi.selbenix.common.utils.AndroidVersionUtils
import fi.selbenix.maggio.library.Librarian
import fi.selbenix.maggio.library.Provider
import fi.selbenix.maggio.library.UserProfile
import fi.selbenix.maggio.library.analytics.sendNotificationsSubscriptionStatus
import fi.selbenix.maggio.library.notifications.RichiePushFirebaseMessagingService.Companion.PENDING_FOR_DEREGISTER_TOKEN_KEY
import fi.selbenix.maggio.library.notifications.RichiePushFirebaseMessagingService.Companion.TOKEN_KEY
import fi.selbenix.maggio.library.notifications.settingsui.PushNotificationSettings
import fi.selbenix.maggio.library.standalone.R
import io.reactivex.disposables.CompositeDisposable
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class PushNotificationRegisterer(
    private val context: Context,
    private val userProfile: UserProfile
) {
    //----------------------------------------------------------------------------------------------
    // Variables

    private val preferences = AndroidVersionUtils.legacyPreferences(context)

    /**
     * Holds the external-user-id subscription made in init.
     */
    private val disposeBag = CompositeDisposable()

    private var initialStatusSentToAnalytics = false

    /**
     * Starts as the stored token, so the first check sees a token change only if onNewToken has
     * stored a different token since construction.
     */
    private var currentToken = preferences.getString(TOKEN_KEY, null)
    private var currentActiveTopics = listOf<String>()
    private var currentExternalUserId: String? = null

    //----------------------------------------------------------------------------------------------
    // Methods

    init {
        // Seeding topics here keeps unchanged topics from counting as a change on the first
        // update. Without a config, topics stay empty, so the first update that has a config and
        // any enabled topic counts as a change.
        pushNotificationConfigProvider?.pushNotificationConfig?.let { pushNotificationConfig ->
            currentActiveTopics = currentActiveTopicsFromConfig(pushNotificationConfig)
        }
        UserProfile.externalUserIdObservable.subscribeBy(
            onNext = { updateRegistrationIfNeeded() },
        ).disposeIn(disposeBag)
    }

    fun updateRegistrationIfNeeded() {
        sendInitialStatusIfNotSent()

        val token = preferences.getString(TOKEN_KEY, null)
        val pendingForDeregisterToken = preferences.getString(PENDING_FOR_DEREGISTER_TOKEN_KEY, null)

        pushNotificationConfigProvider?.pushNotificationConfig?.let { pushNotificationConfig ->
            val appId = pushNotificationConfig.appId
            val userAgent = UserAgent.getUserAgent(context)
            val libraryVersion = Librarian.getBuildVersion(context)
            val notificationRequestHandler = NotificationRequestHandler
            val senderId = context.getString(R.string.gcm_defaultSenderId)
            val activeTopics = currentActiveTopicsFromConfig(pushNotificationConfig)

            // Also true when only the topics differ. For example, with the same token and topics
            // going from [a] to [a, b], this is true, which triggers both analytics and
            // registration. List equality depends on order.
            val tokenChanged = currentToken != token || currentActiveTopics != activeTopics

            if (token != null && tokenChanged) {
                sendNotificationsSubscriptionStatus(token, activeTopics.toTypedArray())
                currentToken = token
                currentActiveTopics = activeTopics
            }

            // check if the os version, app version or sender id has changed and we might need to reregister
            val savedOSVersion = preferences.getInt("os_version", 0)
            val savedBinaryVersion = preferences.getString("app_version", null)
            val savedSenderId = preferences.getString("firebase_sender_id", null)
            val versionName = AndroidVersionUtils.packageInfo(context).versionName

            val osVersionChanged = Build.VERSION.SDK_INT != savedOSVersion
            val binaryVersionChanged = versionName != savedBinaryVersion
            // True only while no sender id has been saved, which holds until the first
            // registration below writes one.
            val senderIdChanged = savedSenderId == null

            // currentExternalUserId starts null, so the first call with a non-null external id
            // counts as changed. Updating it before registering means the next emission compares
            // against this value.
            val userIdChanged = currentExternalUserId != userProfile.externalUserId

            currentExternalUserId = userProfile.externalUserId

            // libraryVersion must be non-null here; the !! below throws otherwise.
            if (token != null && (tokenChanged || osVersionChanged || binaryVersionChanged || senderIdChanged || userIdChanged)) {
                registerToken(
                    token,
                    senderId,
                    appId,
                    userAgent,
                    activeTopics,
                    libraryVersion!!,
                    notificationRequestHandler,
                    userProfile.externalUserId,
                    AndroidVersionUtils.areNotificationsEnabled(context),
                )
                // These values are saved as soon as the request is handed to the handler, whatever
                // the server later answers, so later runs compare against them.
                preferences.edit().apply {
                    putInt("os_version", Build.VERSION.SDK_INT)
                    putString("app_version", versionName)
                    putString("firebase_sender_id", senderId)
                    apply()
                }
            }

            // This runs independently of whether a current token exists. The pending key is
            // removed right after hand-off, so each pending token is deregistered at most once.
            if (pendingForDeregisterToken != null) {
                deregisterToken(
                    pendingForDeregisterToken,
                    appId,
                    userAgent,
                    libraryVersion!!,
                    notificationRequestHandler,
                    userProfile.externalUserId,
                    AndroidVersionUtils.areNotificationsEnabled(context),
                )
                preferences.edit().remove(PENDING_FOR_DEREGISTER_TOKEN_KEY).apply()
            }
        }
    }

    private fun currentActiveTopicsFromConfig(configuration: PushNotificationsConfiguration): List<String> {
        val settings = userProfile?.let { PushNotificationSettings(it, configuration) } ?: return listOf()
        val userVisibilityEnabled = settings.areUserVisiblePushNotificationsEnabled
        return configuration.topics.mapNotNull { topic ->
            val topicId = topic.id
            if (topicId != null) {
                // A topic is active when settings enable its id and it either has no name or
                // user-visible notifications are on. For example, an enabled named topic is
                // dropped while visibility is off, but an enabled unnamed topic is kept.
                val isEnabled = settings.isTopicEnabled(topicId) && (topic.name == null || userVisibilityEnabled)
                if (isEnabled) topicId else null
            } else {
                Log.warn("null topic or null id found")
                null
            }
        }
    }

    /**
     * Runs once per instance. The flag is set even when there is no token or sending throws, so
     * the initial status is never retried.
     */
    private fun sendInitialStatusIfNotSent() {
        if (!initialStatusSentToAnalytics) {
            currentToken?.let {
                try {
                    sendNotificationsSubscriptionStatus(it, currentActiveTopics.toTypedArray())
                } catch (e: Exception) {
                    Log.error("Error sending notification subscription status: ${e.message}")
                }
            }
            initialStatusSentToAnalytics = true
        }
    }

    //----------------------------------------------------------------------------------------------
    // Private methods

    private val pushNotificationConfigProvider: IPushNotificationConfigProvider?
        get() = Provider.pushNotificationConfigProvider.get()

    /**
     * Builds the registration body, leaving out app_install_id, user_agent and external_user_id
     * when they are null. A JSONException logs the error and aborts without sending anything.
     */
    private fun registerToken(firebaseRegistrationId: String, firebaseSenderId: String, appId: String, userAgent: String?, topics: List<String>, version: String, handler: NotificationRequestHandler, externalUserId: String?, notificationsEnabled: Boolean) {
        val topicsArray = JSONArray(topics)
        val body = JSONObject()

        try {
            body.put("app_id", appId)

            AppInstallIdentifier.getProvider()?.id?.let {
                body.put("app_install_id", it)
            }

            body.put("firebase_registration_id", firebaseRegistrationId)
            body.put("firebase_sender_id", firebaseSenderId)
            if (userAgent != null) body.put("user_agent", userAgent)
            body.put("topics", topicsArray)
            body.put("version", version)
            if (externalUserId != null) body.put("external_user_id", externalUserId)
            body.put("notifications_enabled", notificationsEnabled)
        } catch (e: JSONException) {
            Log.error(e)
            return
        }

        Log.info("Registering push notification topics '$topics' for token '$firebaseRegistrationId'")

        handler.registerToken(body)
    }

    /**
     * Unlike registerToken, this sends an empty topics array and no firebase_sender_id.
     */
    private fun deregisterToken(firebaseRegistrationId: String, appId: String, userAgent: String?, version: String, handler: NotificationRequestHandler, externalUserId: String?, notificationsEnabled: Boolean) {
        val topicsArray = JSONArray()
        val body = JSONObject()

        try {
            body.put("app_id", appId)

            AppInstallIdentifier.getProvider()?.id?.let {
                body.put("app_install_id", it)
            }

            body.put("firebase_registration_id", firebaseRegistrationId)
            if (userAgent != null) body.put("user_agent", userAgent)
            body.put("topics", topicsArray)
            body.put("version", version)
            if (externalUserId != null) body.put("external_user_id", externalUserId)
            body.put("notifications_enabled", notificationsEnabled)
        } catch (e: JSONException) {
            Log.error(e)
            return
        }

        Log.info("Deregistering push notification topics for token '$firebaseRegistrationId'")

        handler.deregisterToken(body)
    }
}
