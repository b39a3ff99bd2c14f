/*
 * Handles the actions a user can trigger from the settings screen: sign-in and sign-out, opening
 * links and HTML assets, controlling the offline news cache, account deletion, purchase restore,
 * and changing where data is stored. The navigation coordinator and universal link opener are
 * looked up through Provider each time they are used, so navigation actions quietly do nothing
 * while either one is unavailable. A storage location change goes through a confirmation dialog.
 * Confirming it stores the new location, deletes the issues cache, clears ETags and restarts the
 * app, in that order.
 */
package fi.selbenix.maggio.library.ui

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.util.Base64
import androidx.appcompat.app.AlertDialog
import fi.selbenix.common.CommonIntentLauncher
import fi.selbenix.common.Helpers
import fi.selbenix.common.Log
import fi.selbenix.common.StorageOption
import fi.selbenix.common.utils.RichieErrorReporting
import fi.selbenix.editions.internal.util.DataStorage
import fi.selbenix.editions.internal.util.LocaleContext
import fi.selbenix.editions.internal.util.LocaleContextHolder
import fi.selbenix.maggio.library.AppUtils
import fi.selbenix.maggio.library.Provider
import fi.selbenix.maggio.library.UserProfile
import fi.selbenix.maggio.library.billing.operations.IapRestorer
import fi.selbenix.maggio.library.billing.operations.IapRestorerHolder
import fi.selbenix.maggio.library.event.UIEventHelperKt.onSettingsExternalLinkTapped
import fi.selbenix.maggio.library.login.model.LoginViewConfiguration
import fi.selbenix.maggio.library.news.SelectionItemAction
import fi.selbenix.maggio.library.news.cache.SettingsNewsCache
import fi.selbenix.maggio.library.standalone.R
import fi.selbenix.maggio.library.util.DebugInfoSender
import fi.selbenix.maggio.library.util.IUniversalLinkOpener

class SettingsPageInteractor(private val activity: Activity, private val settingsNewsCache: SettingsNewsCache?) {
    private val logOutInteractor: LogOutInteractor
    private val localeContext: LocaleContext
    private val debugInfoSender: DebugInfoSender
    private val iapRestorer: IapRestorer?

    init {
        logOutInteractor = LogOutInteractor(activity)
        localeContext = LocaleContextHolder.INSTANCE.localeContext
        debugInfoSender = DebugInfoSender(activity)
        iapRestorer = IapRestorerHolder.INSTANCE.iapRestorer
    }

    /**
     * Read from Provider on every access rather than captured in init, so each call sees the
     * current coordinator; a null value turns the navigation actions below into no-ops.
     */
    private val navigationCoordinator: NavigationCoordinator?
        get() = Provider.navigationCoordinator.value as NavigationCoordinator?

    private val universalLinkOpener: IUniversalLinkOpener?
        get() = Provider.universalLinkOpener.value as IUniversalLinkOpener?

    fun openAsset(asset: String) {
        val coordinator = navigationCoordinator ?: return
        coordinator.showViewFromAsset(asset)
    }

    /**
     * True only when a profile, its app config and a login view configuration all exist and that
     * configuration is the paywall sign-in variant; any missing link gives false.
     */
    private fun showPaywallLoginView(): Boolean {
        val config: LoginViewConfiguration? = UserProfile.newInstance(activity)
            ?.appConfig
            ?.loginViewConfiguration

        return config != null && config.isPaywallSignInConfiguration
    }

    /**
     * The analytics event is recorded before any check. If the coordinator is missing on the
     * paywall path, nothing else happens, and the non-paywall path shows no UI and only files an
     * error report.
     */
    fun doSignIn() {
        SettingsPageAnalyticsHelper.onUserTouchedLoginButton()
        if (showPaywallLoginView()) {
            val coordinator = navigationCoordinator ?: return
            coordinator.showModalSignInView(mapOf())
        } else {
            RichieErrorReporting.sendErrorReport("User attempted login from settings but paywall was not available")
        }
    }

    fun doSignOut() {
        SettingsPageAnalyticsHelper.onUserTouchedLogoutButton()
        logOutInteractor.logOut { }
    }

    /**
     * The universal link opener gets the first chance at the URL. The URL goes to the generic
     * intent launcher when no opener exists (null result) or when the opener returns NOT_HANDLED.
     */
    fun openExternalUrl(url: String, context: Context) {
        val urlOpened = universalLinkOpener?.tryToOpenUniversalLink(
            url,
            NavigationSource.UniversalLink,
            null
        ) { }
        if (urlOpened == null || urlOpened == SelectionItemAction.NOT_HANDLED) {
            CommonIntentLauncher.openUrl(url, context)
        }
        // The tap is reported whichever route opened the URL.
        onSettingsExternalLinkTapped(url)
    }

    /**
     * This and the two cache methods below do nothing when the interactor was created without a
     * news cache.
     */
    fun startOfflineNewsDownload() {
        settingsNewsCache?.cache()
    }

    fun cancelNewsDownload() {
        settingsNewsCache?.cancel()
    }

    fun deleteNewsCache() {
        settingsNewsCache?.delete()
    }

    /**
     * Returns without opening anything when the profile has no user name.
     */
    fun doDeleteAccount(userProfile: UserProfile, urlTemplate: String) {
        val user = userProfile.userName ?: return
        // URL-safe Base64 with no line wrapping keeps the value on one line and free of '+' and
        // '/'; for example, user "ab" gives "YWI=", so a template "del/{base64}" becomes
        // "del/YWI=". Every "{base64}" occurrence is replaced.
        val encoded = String(Base64.encode(user.toByteArray(Charsets.UTF_8), Base64.URL_SAFE or Base64.NO_WRAP), Charsets.UTF_8)
        val url = urlTemplate.replace("{base64}", encoded)

        CommonIntentLauncher.openUrl(url, activity)
    }

    fun openLegalInformationActivity() {
        val intent = Intent(activity, LegalInformationActivity::class.java)
        activity.startActivity(intent)
    }

    fun doSendDebugInfo() {
        debugInfoSender.sendDebugInfo()
    }

    fun doRestorePurchases() {
        iapRestorer?.restorePurchases()
    }

    fun doShowPushNotificationSettings() {
        navigationCoordinator?.showPushNotificationSettingsUI()
    }

    fun doShowPrivacyPolicy() {
        navigationCoordinator?.showPrivacyPolicyFragment()
        SettingsPageAnalyticsHelper.onPrivacyPolicyConsentButtonTapped()
    }

    fun setStorageLocation(
        userProfile: UserProfile,
        storageLocation: StorageOption,
        cancelCallback: () -> Unit
    ) {
        // An unchanged selection shows no dialog and does not invoke cancelCallback.
        if (storageLocation == userProfile.storageLocation()) {
            // The storage location has not been changed
            return
        }
        val builder = AlertDialog.Builder(activity)
        builder.setTitle(localeContext.getString(R.string.ui_data_storage_alert_title))
            .setMessage(localeContext.getString(R.string.ui_data_storage_alert_message))
            .setPositiveButton(localeContext.getString(R.string.ui_data_storage_alert_positive)) { _, _ ->
                Companion.setStorageLocation(userProfile, storageLocation, activity)
            }
        // cancelCallback runs both on the negative button and when the dialog is dismissed without
        // a button (cancel listener), so the caller hears about every path that leaves the
        // location unchanged.
        builder.setNegativeButton(localeContext.getString(R.string.ui_data_storage_alert_negative)) { _, _ -> cancelCallback() }
        builder.setOnCancelListener { cancelCallback() }

        // Any exception from creating or showing the dialog is logged and swallowed; in that case
        // neither button nor cancelCallback ever fires.
        try {
            builder.create().show()
        } catch (error: Exception) {
            Log.error(error)
        }
    }

    companion object {
        /**
         * Exposed as a static method so it can be called without an interactor instance. The order
         * matters: the location is stored first, data is cleared, and the restart comes last so
         * the app relaunches with the new setting.
         */
        @JvmStatic
        fun setStorageLocation(
            userProfile: UserProfile,
            storageLocation: StorageOption,
            activity: Activity
        ) {
            userProfile.setStorageLocation(storageLocation)
            clearAndDeleteAppData(userProfile, activity)
            AppUtils.restartApp(activity)
        }

        /**
         * Deletes the issues cache directory for whatever location the profile reports at call
         * time and then clears stored ETags; a null directory is only logged, and the ETags are
         * still cleared.
         */
        private fun clearAndDeleteAppData(profile: UserProfile, activity: Activity) {
            val currentLocation = profile.storageLocation()
            val issuesCacheDir = DataStorage.issuesCacheDir(activity, currentLocation)
            if (issuesCacheDir != null) {
                Helpers.deleteDirectory(issuesCacheDir)
            } else {
                Log.error("issues cache dir is null for some reason")
            }
            profile.clearETags()
        }
    }
}
