/*
 * Defines the closed set of settings buttons as immutable value types that share a title, an
 * optional UI config and an enabled flag. Because the interface is sealed, a `when` over
 * SettingsButton can be exhaustive, so adding a variant makes every such `when` handle it. Some
 * variants carry an extra string payload, and data classes compare by field values.
 */
package fi.selbenix.maggio.library.ui

sealed interface SettingsButton : SettingsButtonItem {
    val title: String
    /**
     * Nullable here, but only AppVersion accepts null; every other variant requires a config.
     */
    val uiConfig: ButtonUiConfig?
    val isEnabled: Boolean

    /**
     * The only variant that can be built with no arguments, which gives an empty title, a null
     * config and enabled.
     */
    data class AppVersion(
        override val title: String = "",
        override val uiConfig: ButtonUiConfig? = null,
        override val isEnabled: Boolean = true,
    ) : SettingsButton

    data class SignIn(
        override val title: String,
        override val uiConfig: ButtonUiConfig,
        override val isEnabled: Boolean = true,
    ) : SettingsButton

    data class SignOut(
        override val title: String,
        override val uiConfig: ButtonUiConfig,
        override val isEnabled: Boolean = true,
    ) : SettingsButton

    data class RestorePurchases(
        override val title: String,
        override val uiConfig: ButtonUiConfig,
        override val isEnabled: Boolean = true,
    ) : SettingsButton

    data class SendDebugInfo(
        override val title: String,
        override val uiConfig: ButtonUiConfig,
        override val isEnabled: Boolean = true,
    ) : SettingsButton

    /**
     * urlTemplate comes before the defaulted isEnabled, so it can be passed positionally.
     */
    data class DeleteAccount(
        override val title: String,
        override val uiConfig: ButtonUiConfig,
        val urlTemplate: String,
        override val isEnabled: Boolean = true,
    ) : SettingsButton

    /**
     * url follows the defaulted isEnabled, so a caller that skips isEnabled must pass url by name.
     * Asset's asset works the same way.
     */
    data class ExternalUrl(
        override val title: String,
        override val uiConfig: ButtonUiConfig,
        override val isEnabled: Boolean = true,
        val url: String,
    ) : SettingsButton

    data class ManagePrivacyPolicyConsent(
        override val title: String,
        override val uiConfig: ButtonUiConfig,
        override val isEnabled: Boolean = true,
    ) : SettingsButton

    data class ManagePushNotifications(
        override val title: String,
        override val uiConfig: ButtonUiConfig,
        override val isEnabled: Boolean = true,
    ) : SettingsButton

    data class Asset(
        override val title: String,
        override val uiConfig: ButtonUiConfig,
        override val isEnabled: Boolean = true,
        val asset: String,
    ) : SettingsButton

    /**
     * This variant and the two download variants below have no default for isEnabled, so every
     * caller must set it.
     */
    data class DeleteNewsCache(
        override val title: String,
        override val uiConfig: ButtonUiConfig,
        override val isEnabled: Boolean,
    ) : SettingsButton

    data class StartOfflineNewsDownload(
        override val title: String,
        override val uiConfig: ButtonUiConfig,
        override val isEnabled: Boolean,
    ) : SettingsButton

    data class CancelNewsDownload(
        override val title: String,
        override val uiConfig: ButtonUiConfig,
        override val isEnabled: Boolean,
    ) : SettingsButton
}
