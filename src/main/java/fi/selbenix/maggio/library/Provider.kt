/*
 * Gathers the app's shared services in one Kotlin object, so every part of the process reaches the
 * same holder for a given service instead of receiving it as an argument. The registry has no
 * logic of its own: code that builds a service puts it into its field's holder, and code that
 * needs it goes through that holder. The wrapper type of each field decides how a consumer gets
 * the value, and the fields are grouped by that type below. Renaming or moving a field breaks
 * every caller that reaches it here.
 */
package fi.selbenix.maggio.library

import fi.selbenix.ads.AdManager
import fi.selbenix.ads.interfaces.AppdataNetworking
import fi.selbenix.booklibraryui.BookLibraryController
import fi.selbenix.common.Optional
import fi.selbenix.common.coroutines.UrlAsyncFactory
import fi.selbenix.common.interfaces.AnalyticsContextProvider
import fi.selbenix.common.interfaces.IUrlDownloadQueue
import fi.selbenix.common.privacypolicy.PrivacyPolicyConsentInterface
import fi.selbenix.common.promise.ProviderActivityLifecycleCurrentValueWrapper
import fi.selbenix.common.promise.ProviderCurrentValueWrapper
import fi.selbenix.common.promise.ProviderSingleOptionalWrapper
import fi.selbenix.common.promise.ProviderSingleWrapper
import fi.selbenix.maggio.library.bookmarks.BookmarksProvider
import fi.selbenix.maggio.library.editions.EditionsStandalone
import fi.selbenix.maggio.library.entitlements.EntitlementsProvider
import fi.selbenix.maggio.library.entitlements.PurchaseInfoProvider
import fi.selbenix.maggio.library.entitlements.TokenGateway
import fi.selbenix.maggio.library.localnews.LocalNewsFeedIdListManager
import fi.selbenix.maggio.library.login.LoginStateProvider
import fi.selbenix.maggio.library.model.TabGroupConfigProvider
import fi.selbenix.maggio.library.news.NewsArticleOpenerFactory
import fi.selbenix.maggio.library.news.NewsNetworking
import fi.selbenix.maggio.library.news.NewsSectionOpenerFactory
import fi.selbenix.maggio.library.news.cache.NewsCache
import fi.selbenix.maggio.library.news.cache.SettingsNewsCache
import fi.selbenix.maggio.library.news.savedarticles.SavedArticlesService
import fi.selbenix.maggio.library.notifications.IPushNotificationConfigProvider
import fi.selbenix.maggio.library.notifications.NotificationsManager
import fi.selbenix.maggio.library.paywall.NewsPaywall
import fi.selbenix.maggio.library.paywall.PurchaseFlowViewPresenterFactory
import fi.selbenix.maggio.library.service.AppConfigUpdater
import fi.selbenix.maggio.library.ui.FragmentPresenter
import fi.selbenix.maggio.library.ui.LibraryViewController
import fi.selbenix.maggio.library.ui.NavigationCoordinator
import fi.selbenix.maggio.library.util.ForegroundToastPoster
import fi.selbenix.maggio.library.util.IUniversalLinkOpener
import fi.selbenix.richiefetch.Fetch
import org.chromium.net.CronetEngine

/**
 * The process-wide registry of the app's shared parts, each in a holder that callers can wait on,
 * read now, or follow with the activity lifecycle.
 */
object Provider {
    /**
     * ProviderSingleWrapper fields come first, interleaved with ProviderSingleOptionalWrapper
     * ones; a field's holder type, not its position, fixes how it is read.
     */
    val localNewsFeedIdListManager = ProviderSingleWrapper<LocalNewsFeedIdListManager>()
    val tabGroupConfigProvider = ProviderSingleWrapper<TabGroupConfigProvider>()
    val loginStateProvider = ProviderSingleWrapper<LoginStateProvider>()
    /**
     * The value itself is an Optional, so the holder can carry a definite answer that there is no
     * controller; the same holds for savedArticlesService.
     */
    val bookLibraryController = ProviderSingleWrapper<Optional<BookLibraryController>>()
    val savedArticlesService = ProviderSingleWrapper<Optional<SavedArticlesService>>()
    /**
     * These four use a different wrapper with a plain type argument, instead of an Optional value
     * inside a ProviderSingleWrapper as the two fields above do.
     */
    val analyticsContextProvider = ProviderSingleOptionalWrapper<AnalyticsContextProvider>()
    val purchaseInfoProvider = ProviderSingleOptionalWrapper<PurchaseInfoProvider>()
    val tokenGateway = ProviderSingleOptionalWrapper<TokenGateway>()
    val privacyPolicyConsent = ProviderSingleOptionalWrapper<PrivacyPolicyConsentInterface>()
    val userProfile = ProviderSingleWrapper<UserProfile>()
    /**
     * internal, so only this module can reach the config updater; every other field is public.
     */
    internal val appConfigUpdater = ProviderSingleWrapper<AppConfigUpdater>()
    val urlAsyncFactory = ProviderSingleWrapper<UrlAsyncFactory>()
    val entitlementsProvider = ProviderSingleOptionalWrapper<EntitlementsProvider>()
    val editionsStandalone = ProviderSingleOptionalWrapper<EditionsStandalone>()
    val appdataNetworking = ProviderSingleWrapper<AppdataNetworking>()
    val adManager = ProviderSingleWrapper<AdManager>()
    val nativeRequestQueue = ProviderSingleWrapper<IUrlDownloadQueue>()
    val fetch = ProviderSingleWrapper<Fetch>()
    val pushNotificationConfigProvider = ProviderSingleWrapper<IPushNotificationConfigProvider>()
    val notificationsManager = ProviderSingleWrapper<NotificationsManager>()
    val newsCache = ProviderSingleWrapper<NewsCache>()
    val toastPoster = ProviderSingleWrapper<ForegroundToastPoster>()
    /**
     * ProviderCurrentValueWrapper fields; bookmarksProvider and settingsNewsCache again carry
     * Optional values, so their holders can say the service is absent.
     */
    val newsCronetInstance = ProviderCurrentValueWrapper<CronetEngine>()
    val newsNetworking = ProviderCurrentValueWrapper<NewsNetworking>()
    val paywall = ProviderCurrentValueWrapper<NewsPaywall>()
    val bookmarksProvider = ProviderCurrentValueWrapper<Optional<BookmarksProvider>>()
    val settingsNewsCache = ProviderCurrentValueWrapper<Optional<SettingsNewsCache>>()
    /**
     * These hold screen-bound parts: openers, presenters, the library view controller and the
     * navigation coordinator, each in a holder whose type ties it to the activity lifecycle.
     */
    val newsArticleOpenerFactory = ProviderActivityLifecycleCurrentValueWrapper<NewsArticleOpenerFactory>()
    val newsSectionOpenerFactory = ProviderActivityLifecycleCurrentValueWrapper<NewsSectionOpenerFactory>()
    val universalLinkOpener = ProviderActivityLifecycleCurrentValueWrapper<IUniversalLinkOpener>()
    val fragmentPresenter = ProviderActivityLifecycleCurrentValueWrapper<FragmentPresenter>()
    val purchaseFlowViewPresenterFactory = ProviderActivityLifecycleCurrentValueWrapper<PurchaseFlowViewPresenterFactory>()
    val libraryViewController = ProviderActivityLifecycleCurrentValueWrapper<LibraryViewController>()
    val navigationCoordinator = ProviderActivityLifecycleCurrentValueWrapper<NavigationCoordinator>()
}
