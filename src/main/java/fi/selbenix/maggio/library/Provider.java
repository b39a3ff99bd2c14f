/*
 * Acts as one process-wide registry of shared services. Each field holds a wrapper object created
 * once in the static block and never reassigned, and each getter hands out that same wrapper, so
 * code that sets a service and code that reads it reach the same holder. The fields fall into
 * three groups by wrapper class: single-value wrappers, some typed to Optional and some of the
 * optional variant; current-value wrappers for news networking, the paywall, bookmarks and the
 * settings cache; and activity-lifecycle current-value wrappers for UI openers, presenters and
 * controllers. No service instance is created here.
 */
package fi.selbenix.maggio.library;

import fi.selbenix.ads.AdManager;
import fi.selbenix.ads.interfaces.AppdataNetworking;
import fi.selbenix.booklibraryui.BookLibraryController;
import fi.selbenix.common.Optional;
import fi.selbenix.common.coroutines.UrlAsyncFactory;
import fi.selbenix.common.interfaces.AnalyticsContextProvider;
import fi.selbenix.common.interfaces.IUrlDownloadQueue;
import fi.selbenix.common.privacypolicy.PrivacyPolicyConsentInterface;
import fi.selbenix.common.promise.ProviderActivityLifecycleCurrentValueWrapper;
import fi.selbenix.common.promise.ProviderCurrentValueWrapper;
import fi.selbenix.common.promise.ProviderSingleOptionalWrapper;
import fi.selbenix.common.promise.ProviderSingleWrapper;
import fi.selbenix.maggio.library.bookmarks.BookmarksProvider;
import fi.selbenix.maggio.library.editions.EditionsStandalone;
import fi.selbenix.maggio.library.entitlements.EntitlementsProvider;
import fi.selbenix.maggio.library.entitlements.PurchaseInfoProvider;
import fi.selbenix.maggio.library.entitlements.TokenGateway;
import fi.selbenix.maggio.library.localnews.LocalNewsFeedIdListManager;
import fi.selbenix.maggio.library.login.LoginStateProvider;
import fi.selbenix.maggio.library.model.TabGroupConfigProvider;
import fi.selbenix.maggio.library.news.NewsArticleOpenerFactory;
import fi.selbenix.maggio.library.news.NewsNetworking;
import fi.selbenix.maggio.library.news.NewsSectionOpenerFactory;
import fi.selbenix.maggio.library.news.cache.NewsCache;
import fi.selbenix.maggio.library.news.cache.SettingsNewsCache;
import fi.selbenix.maggio.library.news.savedarticles.SavedArticlesService;
import fi.selbenix.maggio.library.notifications.IPushNotificationConfigProvider;
import fi.selbenix.maggio.library.notifications.NotificationsManager;
import fi.selbenix.maggio.library.paywall.NewsPaywall;
import fi.selbenix.maggio.library.paywall.PurchaseFlowViewPresenterFactory;
import fi.selbenix.maggio.library.service.AppConfigUpdater;
import fi.selbenix.maggio.library.ui.FragmentPresenter;
import fi.selbenix.maggio.library.ui.LibraryViewController;
import fi.selbenix.maggio.library.ui.NavigationCoordinator;
import fi.selbenix.maggio.library.util.ForegroundToastPoster;
import fi.selbenix.maggio.library.util.IUniversalLinkOpener;
import fi.selbenix.richiefetch.Fetch;

import org.chromium.net.CronetEngine;

/**
 * Holds no instance state; the private constructor and INSTANCE keep a single object, and all data
 * lives in static fields shared by every caller.
 */
public final class Provider {

    public static final Provider INSTANCE;
    /**
     * The ProviderSingleWrapper fields from here through toastPoster each hold one wrapper typed
     * to the service it carries.
     */
    private static final ProviderSingleWrapper<LocalNewsFeedIdListManager> localNewsFeedIdListManager;
    private static final ProviderSingleWrapper<TabGroupConfigProvider> tabGroupConfigProvider;
    private static final ProviderSingleWrapper<LoginStateProvider> loginStateProvider;
    /**
     * bookLibraryController and savedArticlesService are typed to Optional of their service, so a
     * reader gets an Optional out of the wrapper and must check it before use.
     */
    private static final ProviderSingleWrapper<Optional<BookLibraryController>> bookLibraryController;
    private static final ProviderSingleWrapper<Optional<SavedArticlesService>> savedArticlesService;
    /**
     * These four, plus entitlementsProvider and editionsStandalone, use
     * ProviderSingleOptionalWrapper instead, a separate class from ProviderSingleWrapper; their
     * type parameter is the bare service, not an Optional.
     */
    private static final ProviderSingleOptionalWrapper<AnalyticsContextProvider> analyticsContextProvider;
    private static final ProviderSingleOptionalWrapper<PurchaseInfoProvider> purchaseInfoProvider;
    private static final ProviderSingleOptionalWrapper<TokenGateway> tokenGateway;
    private static final ProviderSingleOptionalWrapper<PrivacyPolicyConsentInterface> privacyPolicyConsent;
    /**
     * Holds a UserProfile, the same type MaggioStandalone.create receives; nothing in this class
     * links the two.
     */
    private static final ProviderSingleWrapper<UserProfile> userProfile;
    private static final ProviderSingleWrapper<AppConfigUpdater> appConfigUpdater;
    private static final ProviderSingleWrapper<UrlAsyncFactory> urlAsyncFactory;
    private static final ProviderSingleOptionalWrapper<EntitlementsProvider> entitlementsProvider;
    private static final ProviderSingleOptionalWrapper<EditionsStandalone> editionsStandalone;
    private static final ProviderSingleWrapper<AppdataNetworking> appdataNetworking;
    private static final ProviderSingleWrapper<AdManager> adManager;
    private static final ProviderSingleWrapper<IUrlDownloadQueue> nativeRequestQueue;
    private static final ProviderSingleWrapper<Fetch> fetch;
    private static final ProviderSingleWrapper<IPushNotificationConfigProvider> pushNotificationConfigProvider;
    /**
     * NotificationsManager is also passed into MaggioStandalone.create; this wrapper is not
     * connected to that call here.
     */
    private static final ProviderSingleWrapper<NotificationsManager> notificationsManager;
    private static final ProviderSingleWrapper<NewsCache> newsCache;
    private static final ProviderSingleWrapper<ForegroundToastPoster> toastPoster;
    /**
     * The ProviderCurrentValueWrapper fields, a third wrapper class, carry the news Cronet engine,
     * news networking, the paywall, and Optional-typed bookmarks and settings cache.
     */
    private static final ProviderCurrentValueWrapper<CronetEngine> newsCronetInstance;
    private static final ProviderCurrentValueWrapper<NewsNetworking> newsNetworking;
    private static final ProviderCurrentValueWrapper<NewsPaywall> paywall;
    private static final ProviderCurrentValueWrapper<Optional<BookmarksProvider>> bookmarksProvider;
    private static final ProviderCurrentValueWrapper<Optional<SettingsNewsCache>> settingsNewsCache;
    /**
     * The ProviderActivityLifecycleCurrentValueWrapper fields carry openers, presenters, the
     * library view controller and the navigation coordinator. The wrapper class a field uses is
     * the only thing here that separates how a service is held, so moving a service between groups
     * means changing both the field type and its getter's return type.
     */
    private static final ProviderActivityLifecycleCurrentValueWrapper<NewsArticleOpenerFactory> newsArticleOpenerFactory;
    private static final ProviderActivityLifecycleCurrentValueWrapper<NewsSectionOpenerFactory> newsSectionOpenerFactory;
    private static final ProviderActivityLifecycleCurrentValueWrapper<IUniversalLinkOpener> universalLinkOpener;
    private static final ProviderActivityLifecycleCurrentValueWrapper<FragmentPresenter> fragmentPresenter;
    private static final ProviderActivityLifecycleCurrentValueWrapper<PurchaseFlowViewPresenterFactory> purchaseFlowViewPresenterFactory;
    private static final ProviderActivityLifecycleCurrentValueWrapper<LibraryViewController> libraryViewController;
    private static final ProviderActivityLifecycleCurrentValueWrapper<NavigationCoordinator> navigationCoordinator;

    private Provider() {
    }

    /**
     * Every getter returns the same final wrapper object on each call; callers share that one
     * object rather than getting their own.
     */
    public final ProviderSingleWrapper<LocalNewsFeedIdListManager> getLocalNewsFeedIdListManager() {
        return localNewsFeedIdListManager;
    }

    public final ProviderSingleWrapper<TabGroupConfigProvider> getTabGroupConfigProvider() {
        return tabGroupConfigProvider;
    }

    public final ProviderSingleWrapper<LoginStateProvider> getLoginStateProvider() {
        return loginStateProvider;
    }

    /**
     * The wrapper carries Optional<BookLibraryController>, so a value taken from it still needs
     * its presence checked.
     */
    public final ProviderSingleWrapper<Optional<BookLibraryController>> getBookLibraryController() {
        return bookLibraryController;
    }

    public final ProviderSingleWrapper<Optional<SavedArticlesService>> getSavedArticlesService() {
        return savedArticlesService;
    }

    /**
     * Returns the optional wrapper class, a different return type from getBookLibraryController
     * even though both deal in services that may be absent; callers must use the API of whichever
     * class is returned.
     */
    public final ProviderSingleOptionalWrapper<AnalyticsContextProvider> getAnalyticsContextProvider() {
        return analyticsContextProvider;
    }

    public final ProviderSingleOptionalWrapper<PurchaseInfoProvider> getPurchaseInfoProvider() {
        return purchaseInfoProvider;
    }

    public final ProviderSingleOptionalWrapper<TokenGateway> getTokenGateway() {
        return tokenGateway;
    }

    public final ProviderSingleOptionalWrapper<PrivacyPolicyConsentInterface> getPrivacyPolicyConsent() {
        return privacyPolicyConsent;
    }

    public final ProviderSingleWrapper<UserProfile> getUserProfile() {
        return userProfile;
    }

    public final ProviderSingleWrapper<AppConfigUpdater> getAppConfigUpdater() {
        return appConfigUpdater;
    }

    public final ProviderSingleWrapper<UrlAsyncFactory> getUrlAsyncFactory() {
        return urlAsyncFactory;
    }

    /**
     * Same optional wrapper class as getAnalyticsContextProvider, with the bare
     * EntitlementsProvider as its type.
     */
    public final ProviderSingleOptionalWrapper<EntitlementsProvider> getEntitlementsProvider() {
        return entitlementsProvider;
    }

    public final ProviderSingleOptionalWrapper<EditionsStandalone> getEditionsStandalone() {
        return editionsStandalone;
    }

    public final ProviderSingleWrapper<AppdataNetworking> getAppdataNetworking() {
        return appdataNetworking;
    }

    public final ProviderSingleWrapper<AdManager> getAdManager() {
        return adManager;
    }

    public final ProviderSingleWrapper<IUrlDownloadQueue> getNativeRequestQueue() {
        return nativeRequestQueue;
    }

    public final ProviderSingleWrapper<Fetch> getFetch() {
        return fetch;
    }

    public final ProviderSingleWrapper<IPushNotificationConfigProvider> getPushNotificationConfigProvider() {
        return pushNotificationConfigProvider;
    }

    public final ProviderSingleWrapper<NotificationsManager> getNotificationsManager() {
        return notificationsManager;
    }

    public final ProviderSingleWrapper<NewsCache> getNewsCache() {
        return newsCache;
    }

    public final ProviderSingleWrapper<ForegroundToastPoster> getToastPoster() {
        return toastPoster;
    }

    /**
     * From here the getters return ProviderCurrentValueWrapper, a different class from the single
     * wrappers above, so call sites written against one group do not carry over to the other.
     */
    public final ProviderCurrentValueWrapper<CronetEngine> getNewsCronetInstance() {
        return newsCronetInstance;
    }

    public final ProviderCurrentValueWrapper<NewsNetworking> getNewsNetworking() {
        return newsNetworking;
    }

    public final ProviderCurrentValueWrapper<NewsPaywall> getPaywall() {
        return paywall;
    }

    /**
     * Like getSettingsNewsCache below, this wraps an Optional inside a current-value wrapper, so
     * callers unwrap twice: once from the wrapper, once from the Optional.
     */
    public final ProviderCurrentValueWrapper<Optional<BookmarksProvider>> getBookmarksProvider() {
        return bookmarksProvider;
    }

    public final ProviderCurrentValueWrapper<Optional<SettingsNewsCache>> getSettingsNewsCache() {
        return settingsNewsCache;
    }

    /**
     * From here the getters return the activity-lifecycle wrapper class, used for the UI-facing
     * services.
     */
    public final ProviderActivityLifecycleCurrentValueWrapper<NewsArticleOpenerFactory> getNewsArticleOpenerFactory() {
        return newsArticleOpenerFactory;
    }

    public final ProviderActivityLifecycleCurrentValueWrapper<NewsSectionOpenerFactory> getNewsSectionOpenerFactory() {
        return newsSectionOpenerFactory;
    }

    public final ProviderActivityLifecycleCurrentValueWrapper<IUniversalLinkOpener> getUniversalLinkOpener() {
        return universalLinkOpener;
    }

    public final ProviderActivityLifecycleCurrentValueWrapper<FragmentPresenter> getFragmentPresenter() {
        return fragmentPresenter;
    }

    public final ProviderActivityLifecycleCurrentValueWrapper<PurchaseFlowViewPresenterFactory> getPurchaseFlowViewPresenterFactory() {
        return purchaseFlowViewPresenterFactory;
    }

    public final ProviderActivityLifecycleCurrentValueWrapper<LibraryViewController> getLibraryViewController() {
        return libraryViewController;
    }

    /**
     * Last getter; a new service needs a field, an assignment in the static block and a getter
     * like this one.
     */
    public final ProviderActivityLifecycleCurrentValueWrapper<NavigationCoordinator> getNavigationCoordinator() {
        return navigationCoordinator;
    }

    static {
        // INSTANCE is set before the wrappers, which does no harm because the constructor reads no
        // fields; any access through INSTANCE runs this whole block first, so every getter finds
        // its wrapper already created.
        Provider provider = new Provider();
        INSTANCE = provider;
        // Each wrapper is created with no arguments and, as the fields are final, never replaced.
        localNewsFeedIdListManager = new ProviderSingleWrapper<>();
        tabGroupConfigProvider = new ProviderSingleWrapper<>();
        loginStateProvider = new ProviderSingleWrapper<>();
        bookLibraryController = new ProviderSingleWrapper<>();
        savedArticlesService = new ProviderSingleWrapper<>();
        // The optional-wrapper fields get their own class here; the generic type comes from the
        // field declaration through the diamond.
        analyticsContextProvider = new ProviderSingleOptionalWrapper<>();
        purchaseInfoProvider = new ProviderSingleOptionalWrapper<>();
        tokenGateway = new ProviderSingleOptionalWrapper<>();
        privacyPolicyConsent = new ProviderSingleOptionalWrapper<>();
        userProfile = new ProviderSingleWrapper<>();
        appConfigUpdater = new ProviderSingleWrapper<>();
        urlAsyncFactory = new ProviderSingleWrapper<>();
        entitlementsProvider = new ProviderSingleOptionalWrapper<>();
        editionsStandalone = new ProviderSingleOptionalWrapper<>();
        appdataNetworking = new ProviderSingleWrapper<>();
        adManager = new ProviderSingleWrapper<>();
        nativeRequestQueue = new ProviderSingleWrapper<>();
        fetch = new ProviderSingleWrapper<>();
        pushNotificationConfigProvider = new ProviderSingleWrapper<>();
        notificationsManager = new ProviderSingleWrapper<>();
        newsCache = new ProviderSingleWrapper<>();
        toastPoster = new ProviderSingleWrapper<>();
        // Current-value wrappers for the networking, paywall, bookmarks and settings-cache group.
        newsCronetInstance = new ProviderCurrentValueWrapper<>();
        newsNetworking = new ProviderCurrentValueWrapper<>();
        paywall = new ProviderCurrentValueWrapper<>();
        bookmarksProvider = new ProviderCurrentValueWrapper<>();
        settingsNewsCache = new ProviderCurrentValueWrapper<>();
        // Activity-lifecycle wrappers for the UI group, one per opener, presenter or controller.
        newsArticleOpenerFactory = new ProviderActivityLifecycleCurrentValueWrapper<>();
        newsSectionOpenerFactory = new ProviderActivityLifecycleCurrentValueWrapper<>();
        universalLinkOpener = new ProviderActivityLifecycleCurrentValueWrapper<>();
        fragmentPresenter = new ProviderActivityLifecycleCurrentValueWrapper<>();
        purchaseFlowViewPresenterFactory = new ProviderActivityLifecycleCurrentValueWrapper<>();
        libraryViewController = new ProviderActivityLifecycleCurrentValueWrapper<>();
        // Any field added above must also be assigned in this block, or the blank final static
        // field will not compile.
        navigationCoordinator = new ProviderActivityLifecycleCurrentValueWrapper<>();
    }
}
