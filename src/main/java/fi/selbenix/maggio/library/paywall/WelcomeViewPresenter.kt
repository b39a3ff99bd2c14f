/*
 * Walks through the launch-time screens listed in the user's app configuration that have not yet
 * been closed, showing them one at a time. opportuneTimeToDisplayWelcomeView filters the list
 * against stored flags and starts the chain. presentNextViewIfAvailable shows the head of the list
 * in a PurchaseFlowViewPresenter and hands the tail to the interactor's lambda, which marks the
 * screen closed and recurses. currentScreen holds the screen on display and blocks a second chain.
 * When the list runs out, currentScreen is cleared and the caller's callback runs once.
 */
package fi.selbenix.maggio.library.paywall

import android.content.Context
import android.content.SharedPreferences
import android.view.ViewGroup
import fi.selbenix.common.Log
import fi.selbenix.maggio.library.UserProfile
import fi.selbenix.maggio.library.billing.PurchaseManager
import fi.selbenix.maggio.library.io.model.ShowOnLaunchConfiguration
import fi.selbenix.maggio.library.news.NewsArticleHttpServer

class WelcomeViewPresenter(
    private val httpServer: NewsArticleHttpServer,
    private val htmlProvider: AssetPackHtmlProvider,
    private val containerView: ViewGroup,
    private val preferences: SharedPreferences,
    private val legacyPreferences: SharedPreferences,
    private val purchaseManager: PurchaseManager?,
    private val paywallIapContext: PaywallIapContext?,
    private val paywall: NewsPaywall?,
    private val userProfile: UserProfile,
) {
    /**
     * Set only when a chain starts, and cleared after its single invocation so later close() calls
     * do nothing.
     */
    private var closeCallback: (() -> Unit)? = null
    private var currentScreen: Screen? = null

    private fun close() {
        closeCallback?.invoke()
        closeCallback = null
    }

    private fun prefsKeyForIdentifier(identifier: String) = "view_identifier_$identifier"

    private fun presentNextViewIfAvailable(availableScreens: List<ShowOnLaunchConfiguration>) {
        val firstAvailableScreen = availableScreens.firstOrNull()
        if (firstAvailableScreen == null) {
            currentScreen = null

            close()
            return
        }
        // This is everything after the head: the predicate fails at index 0, so the result is the
        // list minus its first item, e.g. [A, B, C] gives [B, C].
        val remainingScreens = availableScreens.dropWhile { it != firstAvailableScreen }.drop(1)
        val asset = firstAvailableScreen.asset
        val file = AssetPackHtmlFile.File(asset)
        // A screen whose asset is missing is skipped without being marked closed, so it is offered
        // again on a later launch.
        if (htmlProvider.file(file) == null) {
            Log.warn { "Asset not found for screen: $firstAvailableScreen" }
            presentNextViewIfAvailable(remainingScreens)
            return
        }

        val serverPort = httpServer.listeningPort

        val presenter = PurchaseFlowViewPresenter(
            serverPort, htmlProvider, file, containerView, paywall, paywallIapContext, legacyAccessInformation()
        )
        presenter.listener = PurchaseFlowInteractor(presenter, purchaseManager, paywallIapContext) {
            saveClosedScreen(firstAvailableScreen.identifier)
            presentNextViewIfAvailable(remainingScreens)
        }
        presenter.presentView()
        currentScreen = Screen(firstAvailableScreen, presenter)
    }

    private fun saveClosedScreen(identifier: String) {
        preferences.edit().putBoolean(prefsKeyForIdentifier(identifier), true).apply()
    }

    /**
     * Marks the visible screen closed without advancing the chain, and currentScreen stays set.
     */
    fun notifyOnRestoredPurchases() {
        currentScreen?.let {
            it.presenter.onRestorePurchases()
            saveClosedScreen(it.screen.identifier)
        }
    }

    fun opportuneTimeToDisplayWelcomeView(callback: () -> Unit) {
        if (currentScreen != null) {
            Log.debug { "Already showing launch views." }
            return
        }
        val appConfig = userProfile.appConfig ?: return
        val showOnLaunchConfigurations = appConfig.showOnLaunchConfigurations ?: return
        val wasShownOnceLegacy = legacyPreferences.getBoolean("welcome_view_shown_once_key", false)
        for (screen in showOnLaunchConfigurations) {
            // Migrates the old single flag: screens that accept it count as closed once the legacy
            // welcome view has been shown.
            if (screen.acceptLegacyFlag && wasShownOnceLegacy) {
                saveClosedScreen(screen.identifier)
            }
        }

        val availableScreens = showOnLaunchConfigurations.filterNot {
            // Any stored key counts as closed, whatever its value.
            preferences.contains(prefsKeyForIdentifier(it.identifier))
        }

        // Returning here neither stores nor invokes callback.
        if (availableScreens.isEmpty()) {
            return
        }

        closeCallback = callback
        presentNextViewIfAvailable(availableScreens)
    }

    class Screen(
        val screen: ShowOnLaunchConfiguration,
        val presenter: PurchaseFlowViewPresenter,
    )

    companion object {
        fun preferences(context: Context): SharedPreferences {
            return context.getSharedPreferences("welcome_view_prefs", Context.MODE_PRIVATE)
        }
    }
}
