/*
 * Turns navigation requests into calls on presenters that may each be absent, so a missing
 * presenter usually makes a request do nothing. The public sign-in overloads wrap their arguments
 * in an injection context (default, catalog entry or edition) and all go through the private
 * showModalSignInView. That method opens the configured authentication URL instead when the app
 * config has one. The welcome and privacy checks take a callback and call it straight away when
 * their presenter is missing. Fragment pushes, pops and closes go to fragmentPresenter, and the
 * two paywall overrides fulfil PaywallViewPresenter.
 */
package fi.selbenix.maggio.library.ui

import android.content.Context

import androidx.fragment.app.Fragment

import fi.selbenix.common.CommonIntentLauncher
import fi.selbenix.common.privacypolicy.PrivacyPolicyPresenterInterface
import fi.selbenix.editions.Edition
import fi.selbenix.editions.internal.catalog.CatalogEntry
import fi.selbenix.maggio.library.UserProfile
import fi.selbenix.maggio.library.editions.RequestCompletable
import fi.selbenix.maggio.library.news.NewsArticleIdentification
import fi.selbenix.maggio.library.notifications.settingsui.PushNotificationSettingsFragment
import fi.selbenix.maggio.library.paywall.PaywallViewPresenter
import fi.selbenix.maggio.library.paywall.PurchaseFlowViewPresenter
import fi.selbenix.maggio.library.paywall.PurchaseFlowViewPresenterFactory
import fi.selbenix.maggio.library.paywall.WelcomeViewPresenter

/**
 * Every presenter except fragmentPresenter is nullable, so hosts can leave out whole flows without
 * changing any callers.
 */
class NavigationCoordinator(private val privacyPolicyPresenter: PrivacyPolicyPresenterInterface?,
                            private val welcomeViewPresenter: WelcomeViewPresenter?,
                            private val signInViewPresenter: PurchaseFlowViewPresenter?,
                            private val registerUserPresenter: PurchaseFlowViewPresenter?,
                            private val paywallViewPresenter: PurchaseFlowViewPresenter?,
                            private val iapPaywallViewPresenter: PurchaseFlowViewPresenter?,
                            private val presenterFactory: PurchaseFlowViewPresenterFactory?,
                            private val fragmentPresenter: FragmentPresenter,
                            private val userProfile: UserProfile,
                            private val context: Context) : PaywallViewPresenter {

    // An external authentication URL, when configured, replaces the in-app sign-in view
    private fun showModalSignInView(injectionContext: PurchaseFlowViewPresenter.InjectionContext,
                                    entitlementPeriodicAccessToRedeem: RequestCompletable? = null,
                                    newsArticleIdentification: NewsArticleIdentification? = null) {
        // This is null when getAppConfig returns null as well as when the URL is unset, and both
        // cases fall through to the in-app presenter.
        val authenticationUrl = userProfile.getAppConfig()?.authenticationUrl
        if (authenticationUrl != null) {
            CommonIntentLauncher.openUrl(authenticationUrl, context)
        } else {
            // With no sign-in presenter nothing is shown, and the
            // entitlementPeriodicAccessToRedeem passed in is dropped.
            signInViewPresenter?.presentView(newsArticleIdentification = newsArticleIdentification,
                    injectionContext = injectionContext,
                    entitlementPeriodicAccessToRedeem = entitlementPeriodicAccessToRedeem)
        }
    }

    fun closeFragment(fragment: Fragment) {
        this.fragmentPresenter.closeFragment(fragment)
    }

    /**
     * Uses popFragment instead of closing a specific fragment, so it pairs with
     * showPushNotificationSettingsUI and assumes the settings fragment is still the one on the
     * stack.
     */
    fun closePushNotificationSettingsUI() {
        this.fragmentPresenter.popFragment()
    }

    fun showIapPaywallView(params: Map<String, String>) {
        // A default context carries only params, with no catalog entry or edition.
        this.iapPaywallViewPresenter?.presentView(newsArticleIdentification = null,
                injectionContext = PurchaseFlowViewPresenter.InjectionContextDefault(params), entitlementPeriodicAccessToRedeem = null)
    }

    fun showModalPrivacyPolicyFragmentIfNeeded(callback: () -> Unit) {
        // Whether and when the callback runs is left to the presenter, while without one it runs
        // at once, so callers can always chain the next step on it.
        if (this.privacyPolicyPresenter != null) {
            this.privacyPolicyPresenter.opportuneTimeToDisplayConsentDialog(callback)
        } else {
            callback()
        }
    }

    fun showModalRegisterUserView(catalogEntry: CatalogEntry?, params: Map<String, String>, newsArticleIdentification: NewsArticleIdentification? = null) {
        // A null catalogEntry is still wrapped and passed on, and no check is made here.
        this.registerUserPresenter?.presentView(newsArticleIdentification = newsArticleIdentification,
                injectionContext = PurchaseFlowViewPresenter.InjectionContextCatalogEntry(catalogEntry, params), entitlementPeriodicAccessToRedeem = null)
    }

    @JvmOverloads
    fun showModalSignInView(params: Map<String, String>, newsArticleIdentification: NewsArticleIdentification? = null) =
            showModalSignInView(injectionContext = PurchaseFlowViewPresenter.InjectionContextDefault(params),
                    newsArticleIdentification = newsArticleIdentification)

    @JvmOverloads
    fun showModalSignInView(catalogEntry: CatalogEntry?, params: Map<String, String>, newsArticleIdentification: NewsArticleIdentification? = null) =
            showModalSignInView(injectionContext = PurchaseFlowViewPresenter.InjectionContextCatalogEntry(catalogEntry, params),
                    newsArticleIdentification = newsArticleIdentification)


    fun showModalSignInView(edition: Edition?, params: Map<String, String>, requestCompletable: RequestCompletable,
                            newsArticleIdentification: NewsArticleIdentification? = null) =
            showModalSignInView(injectionContext = PurchaseFlowViewPresenter.InjectionContextEdition(edition, params),
                    entitlementPeriodicAccessToRedeem = requestCompletable, newsArticleIdentification = newsArticleIdentification)


    fun showModalWelcomeViewIfNeeded(callback: () -> Unit) {
        // Follows the same callback rule as showModalPrivacyPolicyFragmentIfNeeded.
        if (this.welcomeViewPresenter != null) {
            this.welcomeViewPresenter.opportuneTimeToDisplayWelcomeView(callback)
        } else {
            callback()
        }
    }

    override fun showPaywallViewIfNeeded(catalogEntry: CatalogEntry?, params: Map<String, String>) {
        // Nothing is checked here except whether the presenter exists, and the catalog-entry
        // context carries no entitlement request.
        this.paywallViewPresenter?.presentView(newsArticleIdentification = null,
                injectionContext = PurchaseFlowViewPresenter.InjectionContextCatalogEntry(catalogEntry, params), entitlementPeriodicAccessToRedeem = null)
    }

    override fun showPaywallViewIfNeeded(edition: Edition?, params: Map<String, String>, requestCompletable: RequestCompletable) {
        // The edition variant hands requestCompletable to the paywall presenter as the entitlement
        // to redeem.
        this.paywallViewPresenter?.presentView(newsArticleIdentification = null,
                injectionContext = PurchaseFlowViewPresenter.InjectionContextEdition(edition, params), entitlementPeriodicAccessToRedeem = requestCompletable)
    }

    fun showPrivacyPolicyFragment() {
        this.privacyPolicyPresenter?.showPrivacyPolicy()
    }

    fun showPushNotificationSettingsUI() {
        // Builds a new fragment on every call under a fixed tag, so repeated calls push separate
        // instances.
        this.fragmentPresenter.pushFragment(fragment = PushNotificationSettingsFragment.newInstance(), tag = "push notification settings")
    }

    fun showViewFromAsset(assetName: String) {
        // Both the factory and its result may be null, and either one skips presentation without
        // an error.
        this.presenterFactory?.presenterFromAsset(assetName)?.presentView()
    }

}
