/*
 * Controls the push settings screen and keeps a single listener. Each user action logs analytics,
 * writes the setting, asks the notifications manager to update registration and then posts a new
 * view model. The model is rebuilt each time from the stored settings and the config, and topics
 * with a null or empty name are left out.
 */
package fi.selbenix.maggio.library.notifications.settingsui

import fi.selbenix.common.notifications.PushNotificationsConfiguration
import fi.selbenix.maggio.library.analytics.onMasterSwitchChange
import fi.selbenix.maggio.library.analytics.onTopicDidChangeSelection
import fi.selbenix.maggio.library.notifications.NotificationsManager

class PushNotificationSettingsInteractor(private val notificationsManager: NotificationsManager, private val pushSettings: PushNotificationSettings, private val pushNotificationConfig: PushNotificationsConfiguration) {
    // MODEL

    interface Listener {
        fun onViewModelUpdate(viewModel: ViewModel)
    }

    data class ViewModel(
        val masterSwitchOn: Boolean,
        val topicsDescription: String,
        val topics: List<Topic>
    )

    data class Topic(val id: String, val name: String, val description: String?, val checked: Boolean, val enabled: Boolean)

    // CONTROLLER

    private var listener: Listener? = null

    private fun postViewModelUpdate() {
        listener?.onViewModelUpdate(viewModel())
    }

    private fun updateRegistration() {
        notificationsManager.updateRegistration()
    }

    fun addListener(listener: Listener) {
        // Replaces any earlier listener and sends it the current model right away.
        this.listener = listener
        postViewModelUpdate()
    }

    // INTERACTORS

    fun setMasterSwitchEnabled(enabled: Boolean) {
        onMasterSwitchChange(enabled)
        // The setting is written before the model is rebuilt, so the model posted afterwards shows
        // the new value.
        pushSettings.areUserVisiblePushNotificationsEnabled = enabled
        updateRegistration()
        postViewModelUpdate()
    }

    fun setTopicEnabled(identifier: String, enabled: Boolean) {
        onTopicDidChangeSelection(identifier, enabled)
        pushSettings.setTopicEnabled(identifier, enabled)
        updateRegistration()
        postViewModelUpdate()
    }

    // HELPERS:

    fun viewModel(): ViewModel {
        val masterSwitchOn = pushSettings.areUserVisiblePushNotificationsEnabled
        return ViewModel(
            masterSwitchOn,
            pushNotificationConfig.topicsDescription,
            pushNotificationConfig.topics.filter { it.name.isNullOrEmpty() != true }.map {
                // Example: config topics named "News", null and "" give one Topic, "News". Its
                // enabled value is the master switch state, while checked keeps the stored choice
                // for that topic.
                Topic(it.id, it.name!!, it.description, pushSettings.isTopicEnabled(it.id), masterSwitchOn)
            }
        )
    }
}
