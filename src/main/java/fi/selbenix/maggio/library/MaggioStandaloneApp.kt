/*
 * Drives the app's launch and later lifecycle, and publishes shared services into the global
 * Provider slots for the rest of the app to read. Construction sets up networking, fetch and the
 * distribution service, then asks for the app set identifier; whatever that yields, it starts an
 * app config sync and waits for its end broadcast. Once a config exists, initialize runs
 * initApplication, which configures components in a fixed order because later steps read Provider
 * slots that earlier steps fill (entitlements before paywall, paywall before access-level
 * analytics, and so on). continueLaunch then waits on seven asynchronous prerequisites together:
 * on success it configures the network-dependent parts and tells the launch listener, and on
 * failure it retries every five seconds. Lifecycle callbacks then handle foreground and background
 * analytics and refreshes, and config updates reconfigure the pieces that depend on the config.
 */
package fi.selbenix.maggio.library

import android.app.Application
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ApplicationInfo
import android.os.Handler
import android.os.Looper
import android.text.format.DateFormat
import android.webkit.WebView
import androidx.appcompat.app.AppCompatDelegate
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.google.gson.Gson
import fi.selbenix.ads.CustomWebViewUserAgentHolder
import fi.selbenix.ads.NormalClock
import fi.selbenix.ads.interfaces.AppdataNetworking
import fi.selbenix.booklibraryui.BookLibraryController
import fi.selbenix.common.AlphaBuildSettings
import fi.selbenix.common.ApplicationLifecycle
import fi.selbenix.common.CommonIntentLauncher
import fi.selbenix.common.ExecutorPool
import fi.selbenix.common.Helpers
import fi.selbenix.common.Log
import fi.selbenix.common.Optional
import fi.selbenix.common.Scopes
import fi.selbenix.common.UserAgent
import fi.selbenix.common.analytics.AppInstallIdentifier
import fi.selbenix.common.analytics.Event
import fi.selbenix.common.appconfig.GsonProvider
import fi.selbenix.common.coroutines.UrlAsyncFactory
import fi.selbenix.common.networking.ImpressionBeaconPoster
import fi.selbenix.common.networking.NetworkStateProvider
import fi.selbenix.common.playservices.AppSetIdProvider
import fi.selbenix.common.playservices.AppSetInfo
import fi.selbenix.common.privacypolicy.PrivacyPolicyConsentListener
import fi.selbenix.common.rx.Singles
import fi.selbenix.common.rx.URLSingleFactory
import fi.selbenix.common.rx.UiScheduler
import fi.selbenix.common.rx.coroutineSingle
import fi.selbenix.common.rx.ignoreDisposable
import fi.selbenix.common.rx.isCompleted
import fi.selbenix.common.rx.subscribeBy
import fi.selbenix.common.urldownload.CronetFactory
import fi.selbenix.common.urldownload.URLDownloadQueue
import fi.selbenix.common.utils.AndroidVersionUtils
import fi.selbenix.common.utils.postDelayed
import fi.selbenix.editions.internal.ads.EpaperAdPlacementMode
import fi.selbenix.editions.internal.catalog.IssueCatalog
import fi.selbenix.editions.internal.catalog.IssueCatalogHolder
import fi.selbenix.editions.internal.event.AnalyticsEventWriter
import fi.selbenix.editions.internal.model.ProductAccessInformationProvider
import fi.selbenix.editions.internal.service.IssueDownloader
import fi.selbenix.editions.internal.service.MaggioPrivateApi as EditionsMaggioPrivateApi
import fi.selbenix.editions.internal.util.DataStorage
import fi.selbenix.editions.internal.util.LocaleContextHolder
import fi.selbenix.maggio.library.ads.configureBannerAdProviders
import fi.selbenix.maggio.library.analytics.AnalyticsSessionIdCoordinator
import fi.selbenix.maggio.library.analytics.EditionsScreenIdUpdatingAnalytics
import fi.selbenix.maggio.library.analytics.EventIdDecorator
import fi.selbenix.maggio.library.analytics.IssueDownloadEventListener
import fi.selbenix.maggio.library.analytics.LibraryAnalyticsEventLogger
import fi.selbenix.maggio.library.analytics.PreviousScreenAnalyticsDataTrackerHolder
import fi.selbenix.maggio.library.analytics.ScreenIdCoordinator
import fi.selbenix.maggio.library.assetpacks.AssetPack
import fi.selbenix.maggio.library.assetpacks.AssetPackDownloader
import fi.selbenix.maggio.library.assetpacks.AssetPackHolder
import fi.selbenix.maggio.library.billing.PurchaseManagerProvider
import fi.selbenix.maggio.library.bookmarks.BookmarksSetup
import fi.selbenix.maggio.library.books.BooksResourceProvider
import fi.selbenix.maggio.library.bookshelflist.ListAPI
import fi.selbenix.maggio.library.bookshelflist.ListAPICache
import fi.selbenix.maggio.library.bookshelflist.ListAPINetworking
import fi.selbenix.maggio.library.bookshelflist.ListAPIParser
import fi.selbenix.maggio.library.bookshelflist.ListAPIService
import fi.selbenix.maggio.library.editions.EditionsStandalone
import fi.selbenix.maggio.library.editions.EditionsTokenProvider
import fi.selbenix.maggio.library.entitlements.DistFreeTokenGateway
import fi.selbenix.maggio.library.entitlements.EditionsDownloadInfoProviderImpl
import fi.selbenix.maggio.library.entitlements.EntitlementsAnalyticsDataStore
import fi.selbenix.maggio.library.entitlements.EntitlementsEndpoint
import fi.selbenix.maggio.library.entitlements.EntitlementsProvider
import fi.selbenix.maggio.library.entitlements.EntitlementsUpdate
import fi.selbenix.maggio.library.entitlements.PurchaseInfoProviderImpl
import fi.selbenix.maggio.library.entitlements.UserProfilePurchasedProductsGateway
import fi.selbenix.maggio.library.event.LibraryAnalytics
import fi.selbenix.maggio.library.event.LibraryEventLoggersCreator
import fi.selbenix.maggio.library.event.UIEventHelperKt.registerFirstLaunchIfNeeded
import fi.selbenix.maggio.library.io.AppConfigUpdate
import fi.selbenix.maggio.library.io.AuthorizationTokenRefresher
import fi.selbenix.maggio.library.io.model.AppConfig
import fi.selbenix.maggio.library.localnews.LocalNewsFeedIdListManager
import fi.selbenix.maggio.library.login.LoginStateProvider
import fi.selbenix.maggio.library.model.AppDebugInfoProvider
import fi.selbenix.maggio.library.model.AppDebugInfoProviderHolder
import fi.selbenix.maggio.library.model.TabGroupConfig
import fi.selbenix.maggio.library.model.PrivacyPolicyConsentSetupKt.createPrivacyPolicyConsent
import fi.selbenix.maggio.library.n3k.ConfigSelector
import fi.selbenix.maggio.library.n3k.ConfigSelectorHolder
import fi.selbenix.maggio.library.n3k.DriverFactory
import fi.selbenix.maggio.library.n3k.FeedStylingController
import fi.selbenix.maggio.library.n3k.FeedStylingControllerHolder
import fi.selbenix.maggio.library.n3k.SavedArticles
import fi.selbenix.maggio.library.n3k.TypefaceMetrics
import fi.selbenix.maggio.library.news.DateFormatter
import fi.selbenix.maggio.library.news.FeedTransformer
import fi.selbenix.maggio.library.news.MergeAssetAccess
import fi.selbenix.maggio.library.news.MergeCallerFactory
import fi.selbenix.maggio.library.news.NewsArticleDateFormatter
import fi.selbenix.maggio.library.news.NewsFeedProviderFactoryHolder
import fi.selbenix.maggio.library.news.NewsFeedsUpdater
import fi.selbenix.maggio.library.news.NewsFeedsUpdatesObserver
import fi.selbenix.maggio.library.news.NewsNetworking
import fi.selbenix.maggio.library.news.analytics.NewsArticleAnalyticsDataAggregator
import fi.selbenix.maggio.library.news.cache.ManualNewsOfflinePrecacher
import fi.selbenix.maggio.library.news.cache.NewsCache
import fi.selbenix.maggio.library.news.cache.NewsCacheDatabase
import fi.selbenix.maggio.library.news.cache.NewsOfflinePrecacher
import fi.selbenix.maggio.library.news.cache.SettingsNewsCache
import fi.selbenix.maggio.library.news.cache.SingleArticleAssetsSaverKt.maxScreenSizeForNewsCache
import fi.selbenix.maggio.library.news.cache.vacuumNewsCache
import fi.selbenix.maggio.library.news.savedarticles.SavedArticlesRelatedFeedsUpdater
import fi.selbenix.maggio.library.news.savedarticles.SavedArticlesService
import fi.selbenix.maggio.library.notifications.FirebaseTokenUpdateListener
import fi.selbenix.maggio.library.notifications.NotificationRequestHandler
import fi.selbenix.maggio.library.notifications.configureNotificationChannel
import fi.selbenix.maggio.library.notifications.deleteNotificationChannel
import fi.selbenix.maggio.library.notifications.NotificationsManager
import fi.selbenix.maggio.library.paywall.AccessLevelAnalytics
import fi.selbenix.maggio.library.paywall.AssetPackHtmlProvider
import fi.selbenix.maggio.library.paywall.ExternalUserIdAndUsernameAnalytics
import fi.selbenix.maggio.library.paywall.NewsPaywall
import fi.selbenix.maggio.library.reviews.ReviewPromptManager
import fi.selbenix.maggio.library.service.DistributionServiceProvider
import fi.selbenix.maggio.library.standalone.R
import fi.selbenix.maggio.library.ui.LogOutInteractor
import fi.selbenix.maggio.library.ui.RemoteDataUpdateCoordinatorHolder
import fi.selbenix.maggio.library.ui.ScreenTrackerHolder
import fi.selbenix.editions.internal.util.AdsPrivateApi
import fi.selbenix.editions.AppdataNetworkingPrivateApi
import fi.selbenix.maggio.library.util.ForegroundToastPoster
import fi.selbenix.maggio.library.util.PicassoHolder
import fi.selbenix.maggio.reader.Maggio
import fi.selbenix.richiefetch.Fetch
import io.reactivex.Single
import io.reactivex.schedulers.Schedulers
import io.reactivex.subjects.SingleSubject
import java.io.File
import java.net.URL
import org.chromium.net.CronetEngine

/**
 * Passes itself to ApplicationLifecycle as its callbacks and registers with userProfile as an app
 * config listener, so onAppToForeground, onAppToBackground and onAppConfigUpdated all run on this
 * instance.
 */
internal class MaggioStandaloneApp(
  val application: Application,
  val userProfile: UserProfile,
  private val notificationsManager: NotificationsManager
) : ApplicationLifecycle.Callbacks, UserProfile.AppConfigListener {

  /**
   * onAppReadyToLaunch is called from continueLaunch's success path. onAppInitializationFailed can
   * fire many times: from initialize on each sync that ends without a config, and on every failed
   * continueLaunch attempt before its retry. Its argument is either an exception message or a
   * LaunchError code.
   */
  interface AppLaunchListener {
    fun onAppReadyToLaunch()
    fun onAppInitializationFailed(error: String)
  }

  private val appConfigUpdate = AppConfigUpdate.INSTANCE

  /**
   * initialize clears every pending callback and message on this handler before it acts on the
   * sync result.
   */
  private val delayedInitializationHandler = AndroidVersionUtils.currentLooperHandler()

  private val analyticsEventWriter = AnalyticsEventWriter

  var appLaunchListener: AppLaunchListener? = null
  /**
   * Stays false until the first onAppToForeground. That first call is treated as part of startup,
   * so it skips the session resume and the remote refresh.
   */
  private var appLaunched = false
  val applicationLifecycle: ApplicationLifecycle = ApplicationLifecycle(this)

  /**
   * Shared with appConfigUpdate.configure and used by downloadAssetPackIfNeeded, so both download
   * through the same downloader.
   */
  private val assetPackDownloader = AssetPackDownloader()
  /**
   * Bound to the main looper, so the five-second launch retries posted from continueLaunch run on
   * the main thread.
   */
  private val assetPackDownloadRetryHandler = Handler(
    Looper.getMainLooper()
  )

  /**
   * Runs Cronet engine creation and first-launch registration off the calling thread.
   */
  private val backgroundExecutor = ExecutorPool.getCpuExecutor()

  /**
   * Set together with appConfigBroadcastReceiver in startAppConfigSync and cleared together in
   * initialize once a config exists. initialize returns early while either is null, so sync
   * broadcasts after a successful init do nothing.
   */
  private var appConfigSyncLocalBroadcastManager: LocalBroadcastManager? = null
  private var appConfigBroadcastReceiver: BroadcastReceiver? = null

  private val sharedPreferences = AndroidVersionUtils.legacyPreferences(application)
  /**
   * Holds the consent listener created in configureAnalytics, so it stays referenced for as long
   * as this object lives.
   */
  private var privacyPolicyConsentListener: PrivacyPolicyConsentListener? = null

  /**
   * Its ensureFirebaseId Single is the first of the seven launch prerequisites zipped in
   * continueLaunch.
   */
  private val firebaseTokenUpdateListener = FirebaseTokenUpdateListener(sharedPreferences)

  /**
   * Only set when the app config carries a review prompt config; onAppLaunched reaches it through
   * a safe call.
   */
  private var reviewPromptManager: ReviewPromptManager? = null

  private val productDetailManagerProvider = PurchaseManagerProvider

  private val externalUserIdAndUsernameAnalytics = ExternalUserIdAndUsernameAnalytics.INSTANCE

  /**
   * refreshContentAfterLaunch calls onStartedUpdatingData and later onFinishedUpdatingData from
   * the news feed update callback. performRemoteDataUpdatesOnForegrounding also calls
   * onStartedUpdatingData when a connection is available.
   */
  val remoteDataUpdateCoordinator = RemoteDataUpdateCoordinatorHolder.getRemoteDataUpdateCoordinator()

  private val networkStateProvider = NetworkStateProvider(application)

  /**
   * Completed at most once, by appLaunchEntitlementsRefreshCompleted. Because it is a subject held
   * in a field, a completion that happened before or during an earlier launch attempt is replayed
   * to each retried zip.
   */
  private val waitForAppLaunchEntitlementsRefresh = SingleSubject.create<Unit>()

  /**
   * Created from userProfile at construction and injected into ConfigSelectorHolder at the end of
   * init.
   */
  private val n3kConfigSelector = ConfigSelector.makeLive(userProfile)

  /**
   * Replaced only when the sorted list of news feed URLs changes. The old instance is stopped
   * before the new one starts.
   */
  private var newsOfflinePrecacher: NewsOfflinePrecacher? = null

  val updateNewsFeedsNotifier = UpdateNewsFeedsNotifier.INSTANCE

  val launchLogListener = MaggioLaunchLogListenerHolder.INSTANCE

  val newsFeedsUpdater = NewsFeedsUpdater(userProfile, sharedPreferences)

  private var accessLevelAnalytics: AccessLevelAnalytics? = null

  private var savedArticlesRelatedFeedsUpdater: SavedArticlesRelatedFeedsUpdater? = null

  /**
   * Stays null until initAppSetIdentifier emits, and stays null if it fails. configureAnalytics
   * and the debug info provider depend on it, so a failed lookup leaves event logging
   * unconfigured.
   */
  private var appSetInfo: AppSetInfo? = null

  /**
   * Assigned once in init. createAppdataNetworking is unwrapped with !!, so construction throws a
   * NullPointerException if that factory returns null.
   */
  val appdataNetworking: AppdataNetworking

  init {
    // Forces light mode when the resource disallows dark mode, and only calls setDefaultNightMode
    // when the current default is not already MODE_NIGHT_NO.
    if (!application.resources.getBoolean(R.bool.m_allow_dark_mode)
      && AppCompatDelegate.getDefaultNightMode() != AppCompatDelegate.MODE_NIGHT_NO
    ) {
      AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO)
    }

    // These Provider slots are filled before any configure step below, because those steps and
    // later launch code read them instead of taking parameters.
    Provider.userProfile.set(userProfile)
    AppInstallIdentifier.setProvider(AppInstallIdentifier(sharedPreferences))

    launchLogListener.onLogChanged("Initializing networking")

    val appdataNetworking = AppdataNetworkingPrivateApi.createAppdataNetworking(
      application
    )!!
    this.appdataNetworking = appdataNetworking
    Provider.appdataNetworking.set(this.appdataNetworking)
    Provider.urlAsyncFactory.set(UrlAsyncFactory(this.appdataNetworking))
    // A separate named queue for native requests, distinct from the event logger and news feed
    // queues created later.
    Provider.nativeRequestQueue.set(URLDownloadQueue("Native request queue", application))
    Provider.toastPoster.set(
      ForegroundToastPoster(
        application,
        applicationLifecycle
      )
    )

    launchLogListener.onLogChanged("Initializing fetch")
    // Fetch works under filesDir, with its temporary files in the fetch-temp subdirectory, and
    // downloads through the same appdataNetworking.
    Provider.fetch.set(
      Fetch(
        application.filesDir, File(application.filesDir, "fetch-temp"),
        appdataNetworking
      )
    )

    launchLogListener.onLogChanged("Configuring utils")
    ProductAccessInformationProvider.configure(application)
    // The asset pack downloader is shared with downloadAssetPackIfNeeded.
    appConfigUpdate.configure(application, assetPackDownloader)
    // From here on, config updates call onAppConfigUpdated, which can run before initApplication
    // when a config arrives early.
    this.userProfile.addAppConfigListener(this)

    launchLogListener.onLogChanged("Configuring notification channels")
    launchLogListener.onLogChanged("Configuring singleton instance")

    // The provider lambdas read userProfile on every call, so the auth, server name and issue list
    // URL reflect the current config. serverName and editionsIssueListUrl are null while no config
    // is loaded.
    DistributionServiceProvider.configure(
      issuesEtagStore = this.userProfile.issuesEtagStore,
      authProvider = { this.userProfile.authorization },
      serverNameProvider = { this.userProfile.appConfig?.serverName },
      downloadQueue = appdataNetworking,
      serviceEndpoint = application.getString(R.string.m_distribution_service_endpoint),
      editionsIssueListUrlProvider = { this.userProfile.appConfig?.editionsIssueListUrl }
    )

    NotificationRequestHandler.configure(appdataNetworking)

    // Checks the debuggable bit in the application flags; any non-zero result of the mask means a
    // debuggable build.
    val isDebug = (application.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE) != 0
    val isAlpha = AlphaBuildSettings.isAlphaBuild()

    // Remote WebView inspection is turned on only for debuggable or alpha builds.
    if (isDebug || isAlpha) {
      WebView.setWebContentsDebuggingEnabled(true)
    }

    // The two-argument subscribe receives a null result on error, so appSetInfo may stay null.
    // Either way startAppConfigSync runs, which means the config sync never starts before the app
    // set id lookup has finished.
    val disposable = initAppSetIdentifier().subscribe { result, _ ->
      appSetInfo = result
      // Regardless of success/failure of the app set id, continue
      startAppConfigSync()
    }
    disposable.ignoreDisposable()

    ConfigSelectorHolder.inject(n3kConfigSelector)
  }

  private fun analyticsStartSession() {
    LibraryAnalytics.startSession()
  }

  /**
   * The guard keeps the step log and the onSuccess call to one time, even though
   * entitlementsUpdate emits on every refresh, including the foreground refreshes after launch.
   */
  private fun appLaunchEntitlementsRefreshCompleted() {
    if (!waitForAppLaunchEntitlementsRefresh.isCompleted) {
      launchLogListener.onStepCompleted(LaunchCompletedSteps.REFRESH_ENTITLEMENTS.value)
      waitForAppLaunchEntitlementsRefresh.onSuccess(Unit)
    }
  }

  /**
   * Requires the entitlements provider. It runs after configurePaywall in initApplication, so
   * Provider.paywall.value is already set when a paywall was configured.
   */
  private fun configureAccessLevelAnalytics() {
    val entitlementsProvider = Provider.entitlementsProvider.get() ?: return

    accessLevelAnalytics = AccessLevelAnalytics(entitlementsProvider, Provider.paywall.value)
  }

  /**
   * Idempotent through isSet. It runs from initApplication and again on every config update, so a
   * config that gains an app id later still gets an ad manager, while an existing manager is never
   * replaced.
   */
  private fun configureAdManager() {
    if (Provider.adManager.isSet()) {
      return
    }
    val appConfig = userProfile.appConfig
    if (appConfig != null && appConfig.hasRichieAppId()) {
      // Returns when the id itself is null even though the config reports having one.
      val appId = appConfig.richieAppId ?: return
      val adManager = AdsPrivateApi.createAdManager(application, appId, userProfile.storageLocation(), appdataNetworking, true)
      adManager.setUsesSlotAds()
      // getUserToken, prepareEditions and configureBooks all depend on this slot, and the first
      // two wait through Provider.adManager.single until it is set.
      Provider.adManager.set(adManager)
    }
  }

  /**
   * Runs its body only once, guarded by isEventLoggingConfigured, and only after the app set id is
   * known. The consent lambda passed to the loggers is evaluated lazily, so it sees consent
   * configured later.
   */
  private fun configureAnalytics() {
    if (LibraryAnalytics.isEventLoggingConfigured()) {
      return
    }
    val appSetInfo = appSetInfo ?: return

    val eventLoggers = LibraryEventLoggersCreator.createLoggers(
      application,
      appSetInfo,
      userProfile.httpAnalyticsConfiguration,
      URLDownloadQueue("Event logger queue", application),
      UserAgent.getUserAgent(application) ?: "unknown",
      { Provider.privacyPolicyConsent.get() },
      UrlAnalyticsConfigurer
    )
    // The same coordinator is registered as a screen tracker listener and passed to
    // LibraryAnalytics as the screen id source.
    val screenIdProvider = ScreenIdCoordinator()
    ScreenTrackerHolder.getScreenTracker().addListener(screenIdProvider)

    LibraryAnalytics.configure(eventLoggers, AnalyticsSessionIdCoordinator(), EventIdDecorator, screenIdProvider)
    LibraryAnalytics.setSignedIn(userProfile.isAuthenticated())

    externalUserIdAndUsernameAnalytics.start(application)

    // With a config that has the Editions SDK disabled, the writer gets the issue catalog, and the
    // !! throws if the holder has none. With no config, or with the SDK enabled, it gets null.
    val appConfig = userProfile.appConfig
    if (appConfig != null && !appConfig.isEditionsSdkEnabled()) {
      analyticsEventWriter.configure(
        userProfile.pageViewIncludesDuration,
        EditionsScreenIdUpdatingAnalytics(LibraryAnalyticsEventLogger),
        IssueCatalogHolder.getIssueCatalog()!!
      )
    } else {
      analyticsEventWriter.configure(
        userProfile.pageViewIncludesDuration,
        EditionsScreenIdUpdatingAnalytics(LibraryAnalyticsEventLogger),
        null
      )
    }

    // CCPAOptOut is true only when a consent object exists and has no accepted keys. For example,
    // an empty accepted-key list gives true, any accepted key gives false, and no consent object
    // at all gives false.
    val privacyPolicyConsent = Provider.privacyPolicyConsent.get()
    if (privacyPolicyConsent != null) {
      val privacyPolicyConsentListener = AnalyticsConsentListener()
      this.privacyPolicyConsentListener = privacyPolicyConsentListener
      privacyPolicyConsent.addListener(privacyPolicyConsentListener)

      LibraryAnalytics.addExternalAttributes(
        mapOf("CCPAOptOut" to privacyPolicyConsent.getAcceptedKeys().isEmpty())
      )
    } else {
      LibraryAnalytics.addExternalAttributes(
        mapOf("CCPAOptOut" to false)
      )
    }
    PreviousScreenAnalyticsDataTrackerHolder.configure(LibraryAnalytics)
  }

  /**
   * The agent falls back to "unknown" when none is available. It must run after
   * configureAccessLevelAnalytics, whose result it copies, and before
   * configureWebViewCustomWebUserAgent, which reads this holder.
   */
  private fun configureAppInfoProvider() {
    val agent = UserAgent.getUserAgent(application) ?: "unknown"
    val appDebugInfoProvider = AppDebugInfoProvider({ application }, agent, appSetInfo?.identifier)
    appDebugInfoProvider.accessLevelAnalytics = accessLevelAnalytics
    appDebugInfoProvider.signedIn = userProfile.isAuthenticated()
    AppDebugInfoProviderHolder.setAppDebugInfoProvider(appDebugInfoProvider)
  }

  /**
   * Runs once, guarded by isSet. Without a books config it stores an empty Optional, so the slot
   * still counts as set and consumers see that books are absent.
   */
  private fun configureBooks() {
    if (Provider.bookLibraryController.isSet()) return
    val appConfig = userProfile.appConfig
    if (appConfig == null || !appConfig.hasBooksConfig) {
      Provider.bookLibraryController.set(Optional(null))
      return
    }
    BookLibraryController().also { controller ->
      Provider.bookLibraryController.set(Optional(controller))
      // BooksResourceProvider is only built when booksConfig is non-null, even after the
      // hasBooksConfig check above.
      val booksResourceProvider =
        if (userProfile.appConfig?.booksConfig != null) BooksResourceProvider(application, userProfile) else null
      controller.start(
        application,
        Provider.adManager.get()!!,
        { },
        applicationName = application.packageName,
        readItNextUrlProvider = booksResourceProvider,
        readerUrlPrefixProvider = booksResourceProvider,
      )
    }
  }

  /**
   * Returns without doing anything when there is no config, when a provider already exists, or
   * when the config has no entitlements URL.
   */
  private fun configureEntitlementsProvider() {
    val appConfig: AppConfig = userProfile.appConfig ?: return
    if (Provider.entitlementsProvider.isSet()) return

    val entitlementsUrl = appConfig.entitlementsUrl ?: return
    UserProfilePurchasedProductsGateway.INSTANCE.configure(userProfile)
    val urlAsyncFactory = UrlAsyncFactory(appdataNetworking)
    // Evaluated on each update attempt, so network refreshes stop once the user is no longer
    // authenticated.
    val allowNetworkUpdate = { appConfig.entitlementsUrl != null && userProfile.isAuthenticated() }
    val gson = GsonProvider.defaultGson
    val tokenGateway = DistFreeTokenGateway(userProfile)

    val entitlementsProvider = EntitlementsProvider(
      endpoint = EntitlementsEndpoint.create(entitlementsUrl, appConfig.entitlementsMethod),
      downloadFactory = urlAsyncFactory,
      tokenGateway = tokenGateway,
      purchasedProductsGateway = UserProfilePurchasedProductsGateway.INSTANCE,
      gson = gson,
      entitlementsAnalyticsDataStore = EntitlementsAnalyticsDataStore(application, gson),
      allowNetworkUpdate = allowNetworkUpdate
    )

    // Every update, whether success, failure or any other kind, releases the launch wait. A failed
    // refresh therefore does not block the launch.
    entitlementsProvider.entitlementsUpdate
      .subscribeBy(onNext = { event ->
        if (event is EntitlementsUpdate.Failure) {
          launchLogListener.onLogChanged("Entitlements refresh failed - continuing")
        } else if (event is EntitlementsUpdate.Success) {
          launchLogListener.onLogChanged("Entitlements refreshed")
        }
        appLaunchEntitlementsRefreshCompleted()
      })
      .ignoreDisposable()

    entitlementsProvider.analyticsDataObservable.subscribeBy(onNext = { analyticsData ->
      LibraryAnalytics.addExternalAttributes(analyticsData)
    }).ignoreDisposable()

    // Any unauthorized response from the entitlements endpoint logs the user out.
    entitlementsProvider.unauthorizedResponseObservable.subscribeBy(onNext = {
      LogOutInteractor(application).logOut(completion = { })
    }).ignoreDisposable()

    Provider.entitlementsProvider.set(entitlementsProvider)
    Provider.tokenGateway.set(tokenGateway)

    // The purchase info provider is only published when the paywall config lists in-app products.
    appConfig.paywallConfiguration?.iapProducts?.let { iapProducts ->
      Provider.purchaseInfoProvider.set(PurchaseInfoProviderImpl(UserProfilePurchasedProductsGateway.INSTANCE, iapProducts))
    }

    // When the refresh call returns false, the launch wait is completed here, not through the
    // update stream.
    if (!entitlementsProvider.refreshEntitlementsIgnoringExpiry()) {
      appLaunchEntitlementsRefreshCompleted()
    }
  }

  /**
   * Uses the library tint colour for the current theme. Nothing is configured when any link in the
   * chain is null.
   */
  private fun configureGlobalUISettings() {
    userProfile.appConfig?.colorsConfiguration?.libraryTintColor?.let { colorGroup ->
      CommonIntentLauncher.configureCommonIntentLauncher(colorGroup.colorForCurrentTheme(application))
    }
  }

  private fun configureLoginStateProvider() {
    Provider.loginStateProvider.set(LoginStateProvider())
  }

  /**
   * Configures the issue downloader only for configs where Maggio is enabled and the Editions SDK
   * is not. It also needs an entitlements provider, an issue catalog and a metadata URL; if any is
   * missing, nothing is configured.
   */
  private fun configureMaggioSpecifics() {
    val appConfig = userProfile.appConfig ?: return

    val editionsStandaloneEnabled = appConfig.isEditionsSdkEnabled()
    val maggioStandaloneEnabled = appConfig.isMaggioEnabled()
    if (editionsStandaloneEnabled || !maggioStandaloneEnabled) {
      return
    }

    val entitlementsProvider = Provider.entitlementsProvider.get() ?: return
    val issueCatalog = IssueCatalogHolder.getIssueCatalog() ?: return

    val appConfigEditionsMetadataUrl = userProfile.appConfig?.editionsIssueMetadataUrl ?: return
    val editionsDownloadInfoProvider = EditionsDownloadInfoProviderImpl(
      URL(appConfigEditionsMetadataUrl),
      UrlAsyncFactory(appdataNetworking),
      entitlementsProvider
    )

    // Each method reads the current config when called, so the encryption values follow config
    // updates, and they are null if the config is gone.
    val configProvider = object : IssueDownloader.ConfigProvider {
      override fun dataEncryptionIv() = userProfile.appConfig?.iv
      override fun dataEncryptionKey() = userProfile.appConfig?.key
      override fun issueMaxZoomFactor(): Float = userProfile.getZoomFactor()
      override fun isDebug(): Boolean {
        return false
      }
    }

    IssueDownloader.configure(
      context = application,
      storageOption = userProfile.storageLocation(),
      configProvider = configProvider,
      eventListener = IssueDownloadEventListener(),
      reportNonFatal = { errorMessage, error ->
        Librarian.reportError(errorMessage, error)
      },
      onLaunchedMultipleIssues = {
        if (!Maggio.isInstanceConfigured()) {
          val adManager = Provider.adManager.get()!!
          val display = AndroidVersionUtils.display(application)!!
          Maggio.configureInstance(adManager, display, application)
          val bookmarksProvider = Provider.bookmarksProvider.value?.value
          EditionsMaggioPrivateApi.injectBookmarksGateway(Maggio.getInstance(), bookmarksProvider)
          // Defaults to PREPLACED when the config gives no mode. The flag passed on is true only
          // for DYNAMIC, so a missing mode passes false.
          val epaperAdPlacementMode =
            userProfile.appConfig?.epaperAdPlacementMode ?: EpaperAdPlacementMode.PREPLACED
          EditionsMaggioPrivateApi.injectPreplacedAdsMode(
            Maggio.getInstance(),
            epaperAdPlacementMode == EpaperAdPlacementMode.DYNAMIC
          )
          EditionsMaggioPrivateApi.injectEnableCrosswords(
            Maggio.getInstance(),
            userProfile.appConfig?.enableCrosswords ?: false
          )
        }
      },
      editionsProvider = issueCatalog.onDiskEditionsProvider,
      downloadInfoProvider = editionsDownloadInfoProvider
    )
  }

  /**
   * Needs the token gateway that configureEntitlementsProvider publishes, so nothing is configured
   * when entitlements are absent.
   */
  private fun configureMraidContextInjection() {
    val tokenGateway = Provider.tokenGateway.get() ?: return
    val aggregator = NewsArticleAnalyticsDataAggregator(tokenGateway)
    NewsArticleAnalyticsDataAggregator.configuredInstance = aggregator
  }

  // Returns a Single that emits a CronetEngine when it's available
  private fun configureNewsCronetEngine(): Single<CronetEngine> {
    // The check runs when this method is called, not at subscription. If an earlier launch attempt
    // already created an engine, a retry reuses it instead of building a second one.
    val engine = Provider.newsCronetInstance.value
    return if (engine != null) {
      Single.just(engine)
    } else {
      // The engine is built on the CPU executor, so the Single emits on that thread.
      // continueLaunch moves results to the UI scheduler. The cache limit of 1048576000 bytes
      // equals 1000 × 1024 × 1024.
      Single.create<CronetEngine> { emitter ->
        backgroundExecutor.execute {
          val cronetEngine = CronetFactory.create(
            application,
            false,
            CronetFactory.CacheConfig(File(application.cacheDir, "news-cache"), 1048576000L)
          )
          Provider.newsCronetInstance.update(cronetEngine)
          emitter.onSuccess(cronetEngine)
        }
      }
    }
  }

  /**
   * Builds the news feed queue with a 100 × 1024 × 1024 byte Cronet cache under
   * cacheDir/news-feeds, then delegates to the overload at the end of the class.
   */
  private fun configureNewsFeedProviderHolder(savedArticlesService: SavedArticlesService?) {
    val queue = URLDownloadQueue(
      name = "news_feeds",
      application = application,
      cacheConfig = CronetFactory.CacheConfig(
        dir = File(application.cacheDir, "news-feeds"),
        maxBytes = 100L * 1024 * 1024
      )
    )
    configureNewsFeedProviderHolder(queue, mraidFileProvider(), savedArticlesService)
  }

  private fun configureNewsNetworking(cronetEngine: CronetEngine) {
    // Creates and stores the news cache on first use. The !! throws when no storage file is
    // available for the news cache.
    val newsCache = Provider.newsCache.getOrSet { createNewsCache()!! }
    val newsNetworkingConfig = userProfile.appConfig?.newsConfig
    val remoteArticlesConfig = newsNetworkingConfig?.remoteArticlesConfig
    val remoteArticlesDownloadBaseUrl = remoteArticlesConfig?.remoteArticlesDownloadBaseUrl
    // Without a news config or a remote articles base URL, the settings cache slot is set to an
    // empty Optional, and the same happens below when no feed provider factory exists.
    if (newsNetworkingConfig == null || remoteArticlesDownloadBaseUrl == null) {
      Provider.settingsNewsCache.update(Optional(null))
      return
    }
    val feedTransformer = userProfile.appConfig?.let { config ->
      config.newsConfig?.feedFilterFunctionJs?.let { jsFunction ->
        FeedTransformer(jsFunction)
      }
    }
    val newsFeedProviderFactory = NewsFeedProviderFactoryHolder.factory ?: run {
      Provider.settingsNewsCache.update(Optional(null))
      return
    }

    val maxScreenSize = maxScreenSizeForNewsCache(application)
    val newsNetworking = NewsNetworking(
      NewsNetworking.CronetConnectionProvider(cronetEngine),
      feedTransformer,
      remoteArticlesDownloadBaseUrl,
      newsCache,
      ScaledNewsImageUrlProvider(maxScreenSize)
    )

    // The URLs are sorted so that the comparison below depends only on which feeds are configured,
    // not on the order of their tabs.
    fun newsStreamUrls(): List<URL> =
      userProfile.appConfig?.tabConfigurations
        ?.mapNotNull { it.newsFeedConfig }
        ?.map { URL(it.url) }
        ?.sortedWith(UrlStringComparator)
        ?: emptyList()

    val newsFeedUrls: () -> List<URL> = ::newsStreamUrls
    val previousUrls = newsOfflinePrecacher?.newsFeedUrls
    // On the first call previousUrls is null, so a precacher always starts. Later calls restart it
    // only when the URL set differs, for example when a tab's feed is added or removed.
    if (newsFeedUrls() != previousUrls) {
      newsOfflinePrecacher?.stop()
      val precacher = NewsOfflinePrecacher(
        application,
        newsCache,
        newsFeedUrls(),
        newsNetworking,
        NewsFeedsUpdatesObserver(userProfile, sharedPreferences),
        SavedArticlesProvider
      )
      precacher.start()
      newsOfflinePrecacher = precacher
    }
    // Maps a URL back to its tab by parsing each configured feed URL and comparing it with the
    // requested one. It returns null when no tab matches.
    val factoryProvider = { url: URL ->
      userProfile.appConfig?.tabConfigurations
        ?.find { it.newsFeedConfig?.url?.let { URL(it) } == url }
        ?.newsFeedConfig
        ?.let { newsFeedProviderFactory.getNewsFeedProvider(it) }
    }
    // Gets the function reference instead of a snapshot, so it reads the current feed URLs each
    // time.
    val manualPrecacher = ManualNewsOfflinePrecacher(
      application,
      newsCache,
      newsNetworking,
      factoryProvider,
      newsFeedUrls
    )
    Provider.settingsNewsCache.update(
      Optional(SettingsNewsCache(
        newsCache,
        manualPrecacher
      ))
    )
    Provider.newsNetworking.update(newsNetworking)
  }

  /**
   * The default channel is always configured. The downloads channel exists only while Maggio is
   * enabled and is deleted otherwise, and the old default channel is deleted on every call.
   */
  private fun configureNotificationChannels() {
    configureNotificationChannel(
      application,
      application.getString(R.string.default_notification_channel_id),
      LocaleContextHolder.getLocaleContext().getString(R.string.ui_default_notification_channel_name),
      false
    )
    if (userProfile.appConfig?.isMaggioEnabled() == true) {
      configureNotificationChannel(
        application,
        application.getString(R.string.downloads_notification_channel_id),
        LocaleContextHolder.getLocaleContext().getString(R.string.ui_downloads_notification_channel_name),
        true
      )
    } else {
      deleteNotificationChannel(
        application,
        application.getString(R.string.downloads_notification_channel_id)
      )
    }
    deleteNotificationChannel(
      application,
      application.getString(R.string.old_default_notification_channel_id)
    )
  }

  /**
   * Needs both a paywall config and an entitlements provider. The paywall is stored with update,
   * so a repeat call replaces it.
   */
  private fun configurePaywall() {
    val paywallConfig = userProfile.appConfig?.paywallConfiguration ?: return
    val newsPaywallMeterConfig = paywallConfig.newsPaywallMeterConfig
    val entitlementsProvider = Provider.entitlementsProvider.get() ?: return
    val paywall = NewsPaywall.create(
      application,
      newsPaywallMeterConfig,
      ArticlePaywall,
      entitlementsProvider
    )
    Provider.paywall.update(paywall)

    val subscriptionProductsToFetch = paywallConfig.iapProducts?.subscriptionProducts?.map { it.identifier }
    // Product details are only requested when at least one subscription product identifier is
    // listed.
    if (!subscriptionProductsToFetch.isNullOrEmpty()) {
      productDetailManagerProvider.configure(subscriptionProductIdentifiers = subscriptionProductsToFetch.toTypedArray())
    }
  }

  private fun configurePaywallHtmlProvider() {
    val assetPack = AssetPackHolder.getAssetPack() ?: return
    AssetPackHtmlProvider.INSTANCE.configure(assetPack, mraidFileProvider())
  }

  private fun configurePicasso(cronetEngine: CronetEngine) {
    PicassoHolder.configure(application, cronetEngine)
  }

  /**
   * Runs from initApplication and on every config update, and each time replaces the consent
   * object, which may be built from null configurations.
   */
  private fun configurePrivacyPolicyConsent() {
    val privacyPolicyConsent = Provider.privacyPolicyConsent
    val privacyPolicyConfiguration = userProfile.appConfig?.privacyPolicyConfiguration
    privacyPolicyConsent.set(
      createPrivacyPolicyConsent(
        privacyPolicyConfiguration,
        userProfile.appConfig?.externalCmpConfig,
        application,
        sharedPreferences
      )
    )
  }

  private fun configureProvider() {
    Provider.localNewsFeedIdListManager.set(LocalNewsFeedIdListManager(sharedPreferences))

    // Logs an error instead of failing when the app config is missing.
    userProfile.appConfig?.let {
      Provider.tabGroupConfigProvider.set(it)
    } ?: Log.error("TabGroupConfigProvider couldn't be initialized because appconfig is missing")
  }

  /**
   * Without a review prompt config, neither the field nor the shared configuredInstance is set.
   */
  private fun configureReviewPromptManager() {
    userProfile.appConfig?.reviewPromptConfig?.let { config ->
      reviewPromptManager = ReviewPromptManager(config, sharedPreferences).also {
        ReviewPromptManager.configuredInstance = it
      }
    }
  }

  private fun configureSavedArticlesRelatedFeedsUpdater(savedArticlesService: SavedArticlesService?) {
    savedArticlesService?.let {
      savedArticlesRelatedFeedsUpdater =
        SavedArticlesRelatedFeedsUpdater(
          userProfile,
          localNewsFeedAndSavedArticlesReader = savedArticlesService.articles
        )
    }
  }

  /**
   * Reads the list id under the "saved-articles" key. Without it, the slot is set to an empty
   * Optional and null is returned, and the two callers then skip their saved-article setup.
   */
  private fun configureSavedArticlesService(): SavedArticlesService? {
    val bookshelfListConfig = userProfile.appConfig?.bookshelfListConfig
    val listId = bookshelfListConfig?.listIds?.get("saved-articles")
    if (bookshelfListConfig == null || listId == null) {
      Provider.savedArticlesService.set(Optional(null))
      return null
    }
    val gson = Gson()
    val entitlementsProvider = Provider.entitlementsProvider.get()
    // Each JWT emission triggers a saved-articles update, and the API's token lambda reads the
    // current JWT on every request.
    entitlementsProvider?.jwtObservable?.subscribeBy(onNext = { updateSavedArticles() })?.ignoreDisposable()
    val api = ListAPI(
      bookshelfListConfig.baseUrl,
      gson,
      { entitlementsProvider?.jwt }
    )
    val cronetListParser = ListAPIParser(gson)
    val cronetListNetworking = ListAPINetworking(api, URLSingleFactory.make(appdataNetworking), cronetListParser)
    val cronetListService = ListAPIService(listId, 10, cronetListNetworking, cronetListParser, ListAPICache(File(application.cacheDir, "saved-articles-cache")))
    return SavedArticlesService(cronetListService).also {
      Provider.savedArticlesService.set(Optional(it))
    }
  }

  private fun configureWebViewCustomWebUserAgent() {
    // Relies on configureAppInfoProvider having filled the holder earlier in initApplication.
    val appDebugInfoProvider = AppDebugInfoProviderHolder.getAppDebugInfoProvider() ?: return
    CustomWebViewUserAgentHolder.configureCustomWebViewUserAgent(
      application,
      "2023120070",
      appDebugInfoProvider.appName,
      appDebugInfoProvider.versionNumber
    )
  }

  /**
   * All seven Singles must succeed. Any single error fails the whole attempt, reports the message
   * (or the UNKNOWN code) and calls continueLaunch again 5000 ms later, which rebuilds every
   * source except the held entitlements subject. In the success tuple, index 2 is the user token
   * and index 6 is the Cronet engine. The steps after that depend on their order: the asset pack
   * comes before the paywall HTML, and the engine comes before Picasso and news networking.
   */
  fun continueLaunch() {
    launchLogListener.onLogChanged("Continue launching")
    Singles.zipToTuple(
      firebaseTokenUpdateListener.ensureFirebaseId(),
      downloadAssetPackIfNeeded(),
      getUserToken(),
      waitForAppLaunchEntitlementsRefresh,
      prepareEditions(),
      loadIssues(),
      configureNewsCronetEngine()
    ).observeOn(UiScheduler.getScheduler())
      .subscribeBy(
        onError = {
          Log.error("Could not get everything required for launch, retrying")
          appLaunchListener?.onAppInitializationFailed(it.message ?: LaunchError.UNKNOWN.code)

          assetPackDownloadRetryHandler.postDelayed(5000L) {
            continueLaunch()
          }
        },
        onSuccess = { (_, _, userToken, _, _, _, cronetInstance) ->
          setUserTokenInAnalytics(userToken)
          configurePaywallHtmlProvider()
          configurePicasso(cronetInstance)
          configureNewsNetworking(cronetInstance)

          setupBookmarks()
          launchLogListener.onLogChanged("App ready to launch")
          launchLogListener.onStepCompleted(LaunchCompletedSteps.APP_READY_TO_LAUNCH.value)
          appLaunchListener?.onAppReadyToLaunch()
          analyticsStartSession()
          onAppLaunched()
          refreshContentAfterLaunch()
          registerLaunchEvent()
        }
      )
  }

  private fun createNewsCache(): NewsCache? {
    // Returns null when no news cache file is available for the current storage location.
    val newsCacheFile: File = DataStorage.newsCacheFile(application, userProfile.storageLocation()) ?: return null
    return NewsCache(NewsCacheDatabase(NewsCacheDatabase.Location.DatabaseFile(newsCacheFile))).apply {
      create()
    }
  }

  private fun downloadAssetPackIfNeeded(): Single<AssetPack> {
    launchLogListener.onLogChanged("Downloading asset pack")
    // The download starts on each subscription, not when this method is called. continueLaunch and
    // the merge asset access in configureNewsFeedProviderHolder each subscribe separately. The
    // manifest URL may be null.
    return Single.create<AssetPack> { emitter ->
      assetPackDownloader.downloadAssetPack(application, userProfile.appConfig?.assetPackManifestUrl, AssetPackDownloadCallback(this, emitter))
    }
  }

  private fun getEditionsStandalone(): EditionsStandalone? {
    return Provider.editionsStandalone.get()
  }

  private fun getUserToken(): Single<String> {
    launchLogListener.onLogChanged("Getting user token")

    // Waits until the ad manager slot is set, then asks it for the user token through a listener
    // that completes the emitter.
    return Provider.adManager.single.flatMap { adManager ->
      Single.create<String> { emitter ->
        AdsPrivateApi.getUserToken(adManager, UserTokenListener(this, emitter))
      }
    }
  }

  private fun initAppSetIdentifier(): Single<AppSetInfo> {
    launchLogListener.onLogChanged("Initializing app set id")
    return AppSetIdProvider.appSetIdentifier(application)
  }

  private fun initApplication() {
    launchLogListener.onLogChanged("Configuring components")

    // The force-foreground-restart identifier is saved before anything else is configured.
    userProfile.appConfig?.let {
      AppUtils.saveForceForegroundRestartIdentifier(application, it.forceForegroundRestartIdentifier)
    }

    // The steps below run in this order because later ones read Provider slots filled by earlier
    // ones: the ad manager before books and Maggio, consent before banner ads and analytics,
    // entitlements before saved articles, paywall and MRAID injection, and access-level analytics
    // before the debug info provider.
    configureAdManager()
    configureProvider()
    configureNotificationChannels()
    configurePrivacyPolicyConsent()

    val appConfig = userProfile.appConfig
    val privacyPolicyConsent = Provider.privacyPolicyConsent.get()
    val applicationContext = application.applicationContext
    configureBannerAdProviders(appConfig, privacyPolicyConsent, applicationContext)

    configureAnalytics()
    configureEntitlementsProvider()
    configureLoginStateProvider()

    val newsArticleService = configureSavedArticlesService()
    configureNewsFeedProviderHolder(newsArticleService)
    configureSavedArticlesRelatedFeedsUpdater(newsArticleService)
    configurePaywall()
    configureAccessLevelAnalytics()
    configureAppInfoProvider()
    configureWebViewCustomWebUserAgent()
    configureGlobalUISettings()

    configureMraidContextInjection()
    configureReviewPromptManager()
    configureBooks()
    configureMaggioSpecifics()

    launchLogListener.onStepCompleted(LaunchCompletedSteps.INIT_APP.value)
    launchLogListener.onLogChanged("Configuring components, done!")
  }

  /**
   * errorStatusCode defaults to 0. The method returns immediately unless a sync receiver is
   * registered, so it acts only between startAppConfigSync and the first successful
   * initialization.
   */
  private fun initialize(errorStatusCode: Int = 0) {
    launchLogListener.onLogChanged("Initializing")

    val localBroadcastManager = appConfigSyncLocalBroadcastManager ?: return
    val broadcastReceiver = appConfigBroadcastReceiver ?: return

    delayedInitializationHandler.removeCallbacksAndMessages(null)
    // With a config, the receiver is removed and its fields cleared before initApplication and
    // continueLaunch run, so both run once. Without one, the receiver stays registered and another
    // sync is requested, so the next end broadcast comes back here.
    if (userProfile.hasAppConfig()) {
      localBroadcastManager.unregisterReceiver(broadcastReceiver)
      appConfigSyncLocalBroadcastManager = null
      appConfigBroadcastReceiver = null
      initApplication()

      continueLaunch()
    } else {
      // A 404 status is reported with its own code; every other status, including 0, is reported
      // as a generic config error.
      if (errorStatusCode == 404) {
        appLaunchListener?.onAppInitializationFailed(LaunchError.APP_CONFIG_404.code)
      } else {
        appLaunchListener?.onAppInitializationFailed(LaunchError.APP_CONFIG.code)
      }
      Provider.appConfigUpdater.get(AppConfigSyncAction)
    }
  }

  private fun loadIssues(): Single<Unit> {
    // With the Editions SDK enabled, issues are not loaded here and the step succeeds at once.
    return if (userProfile.appConfig?.isEditionsSdkEnabled() == true) {
      Single.just(Unit)
    } else {
      // The listener removes itself on the first update, so the Single emits once. Without a
      // catalog it errors, which makes continueLaunch retry.
      Single.create<Unit> { emitter ->
        IssueCatalogHolder.getIssueCatalog()?.let { issueCatalog ->
          issueCatalog.addListener(object : IssueCatalog.Listener {
            override fun onIssuesUpdated() {
              issueCatalog.removeListener(this)
              emitter.onSuccess(Unit)
            }
          })
          issueCatalog.updateIssues()
        } ?: emitter.onError(Exception("Unable to get issue catalog"))
      }
    }
  }

  /**
   * Falls back to filesDir when no news directory is available for the storage location.
   */
  private fun maggioNewsDir(): String {
    return DataStorage.maggioNewsDir(application, userProfile.storageLocation())?.absolutePath
      ?: application.filesDir.absolutePath
  }

  private fun onAppLaunched() {
    // The launch event and the review prompt's launch tracking are recorded only when the app
    // launched into the foreground.
    if (!applicationLifecycle.getAppInBackground()) {
      LibraryAnalytics.write(Event.create("Did Launch To Foreground"))
      reviewPromptManager?.tracker?.onAppLaunch()
    }
  }

  private fun performRemoteDataUpdatesOnForegrounding() {
    // The config and Editions feed updates run only with a connection, while the saved-articles
    // update is requested either way.
    if (networkStateProvider.isInternetConnectionAvailable()) {
      remoteDataUpdateCoordinator.onStartedUpdatingData()
      Provider.appConfigUpdater.get { appConfigUpdater ->
        appConfigUpdater.updateAppconfig(RemoteDataUpdatesOnForegroundingAction(this))
      }
      getEditionsStandalone()?.updateFeed()
    }
    updateSavedArticles()
  }

  private fun prepareEditions(): Single<Unit> {
    val appConfig = userProfile.appConfig

    // Editions are prepared only when enabled and not yet set up, so a retried launch after
    // success skips this step. The step first waits for the ad manager, then runs the action in
    // the main coroutine scope, and fails when no entitlements provider exists.
    return if (appConfig?.isEditionsSdkEnabled() == true && !Provider.editionsStandalone.isSet()) {
      Provider.adManager.single.flatMap { adManager ->
        launchLogListener.onLogChanged("Initializing editions")

        Provider.entitlementsProvider.get()?.let { entitlementsProvider ->
          val editionsTokenProvider = EditionsTokenProvider(entitlementsProvider)
          coroutineSingle(Scopes.main) {
            PrepareEditionsAction(this@MaggioStandaloneApp, editionsTokenProvider, adManager)()
          }
        } ?: Single.error<Unit>(Exception("No entitlements provider"))
      }
    } else {
      Single.just(Unit)
    }
  }

  private fun refreshContentAfterLaunch() {
    remoteDataUpdateCoordinator.onStartedUpdatingData()
    // The coordinator is told about the finish only from the news feed update's completion
    // callback.
    newsFeedsUpdater.updateNewsFeeds {
      remoteDataUpdateCoordinator.onFinishedUpdatingData()
    }
    getEditionsStandalone()?.updateFeed()
    updateSavedArticles()
  }

  private fun registerLaunchEvent() {
    // Runs on the background executor so the shared-preferences work for the first-launch check
    // stays off the caller's thread.
    backgroundExecutor.execute {
      registerFirstLaunchIfNeeded(sharedPreferences)
    }
  }

  /**
   * Adds the token to every later analytics event as RichieDeviceIdentifier and shows it in the
   * debug info, when that provider exists.
   */
  private fun setUserTokenInAnalytics(userToken: String) {
    LibraryAnalytics.addExternalAttributes(
      mapOf("RichieDeviceIdentifier" to userToken)
    )
    val appDebugInfoProvider = AppDebugInfoProviderHolder.getAppDebugInfoProvider()
    appDebugInfoProvider?.userToken = userToken
  }

  private fun setupBookmarks() {
    // Called at launch and on every config update, so the bookmarks are reconfigured with a fresh
    // token refresher each time.
    val authorizationTokenRefresher = AuthorizationTokenRefresher(appdataNetworking, userProfile) {
      Librarian.getAuthorizationIdentifier(application)
    }
    BookmarksSetup.configureBookmarks(application, userProfile, authorizationTokenRefresher, appdataNetworking)
  }

  private fun startAppConfigSync() {
    launchLogListener.onLogChanged("Synchronizing configuration")
    // The receiver is registered before the sync request below, so the end broadcast cannot arrive
    // before it is listening.
    object : BroadcastReceiver() {
      override fun onReceive(context: Context, intent: Intent) {
        // Only end broadcasts of the config sync type reach initialize. The step is logged for
        // every broadcast received, and missing extras read as 0.
        val isSync: Boolean = "fi.selbenix.maggio.library.intent.action.SYNC_END" == intent.action
        val isConfigSync = intent.getIntExtra("fi.selbenix.maggio.library.intent.extra.SYNC_TYPE", 0) == 301
        val errorCode = intent.getIntExtra("fi.selbenix.maggio.library.intent.extra.STATUS_CODE", 0)
        launchLogListener.onStepCompleted(LaunchCompletedSteps.SYNC_APP_CONFIG.value)
        if (isSync && isConfigSync) {
          initialize(errorCode)
        }
      }
    }.let { receiver ->
      LocalBroadcastManager.getInstance(application).apply {
        registerReceiver(receiver, IntentFilter("fi.selbenix.maggio.library.intent.action.SYNC_END"))

        appConfigBroadcastReceiver = receiver
        appConfigSyncLocalBroadcastManager = this
      }
    }

    Provider.appConfigUpdater.get(StartAppConfigSyncAction)
  }

  private fun updateSavedArticles() {
    Provider.savedArticlesService.get(SavedArticlesUpdateAction)
  }

  /**
   * Reconfigures only the config-dependent parts that tolerate repeats. The ad manager is set at
   * most once, while consent and bookmarks are rebuilt on each update.
   */
  override fun onAppConfigUpdated() {
    configureAdManager()
    NotificationRequestHandler.sendDeferredRequests()
    configurePrivacyPolicyConsent()
    setupBookmarks()
  }

  override fun onAppToBackground() {
    // Pending page events are flushed before the background event is written and the session ends,
    // so they still belong to the session. The news cache is then vacuumed.
    analyticsEventWriter.logPendingEvents()
    LibraryAnalytics.write(Event.create("Did Move To Background"))
    LibraryAnalytics.endSession()
    vacuumNewsCache(sharedPreferences)
  }

  override fun onAppToForeground() {
    // Notification registration and the entitlements refresh run on every foregrounding, including
    // the first one during startup.
    notificationsManager.updateRegistration()
    Provider.entitlementsProvider.get()?.refreshEntitlementsIgnoringExpiry()
    if (!appLaunched) {
      // Skip when app is starting up
      appLaunched = true
      return
    }
    LibraryAnalytics.resumeSession()
    LibraryAnalytics.write(Event.create("Did Move To Foreground"))
    performRemoteDataUpdatesOnForegrounding()
  }

  private fun configureNewsFeedProviderHolder(
    newsFeedNetworkQueue: URLDownloadQueue,
    mraidFileProvider: () -> File?,
    savedArticlesService: SavedArticlesService?
  ) {
    // The maggionews directory under filesDir is deleted on every call, before the news providers
    // are configured.
    val newsFileDirectory = File(application.filesDir, "maggionews")
    Helpers.deleteDirectory(newsFileDirectory)

    val tabConfigurations = userProfile.tabConfigurations
    val appConfig = userProfile.appConfig
    // A blank filter function gives no transformer here.
    val feedTransformer = appConfig?.newsConfig?.feedFilterFunctionJs?.let { jsFilterFunction ->
      if (jsFilterFunction.isNotBlank()) {
        FeedTransformer(jsFilterFunction)
      } else {
        null
      }
    }

    val feedUrlProvider = NewsFeedUrlProvider(tabConfigurations)
    val mergeConfigProvider = NewsFeedMergeConfigProvider(tabConfigurations)
    val newsFeedProviderConfigProvider = NewsFeedClientConfigProvider(tabConfigurations)

    // Collects the names of tab groups of type EDITABLE_FEED. It is null when there is no config
    // or no tab groups.
    val editableFeedNames = userProfile.appConfig?.tabGroups?.mapNotNull { tabGroup ->
      when (tabGroup.type) {
        TabGroupConfig.Type.EDITABLE_FEED -> tabGroup.name
        else -> null
      }
    }

    val beaconPoster = ImpressionBeaconPoster.makeURLDownloading(newsFeedNetworkQueue)
    // The merge caller gets a deferred asset pack Single that is mapped to asset access, so the
    // asset pack is downloaded when it is first subscribed.
    val mergeCallerFactory = downloadAssetPackIfNeeded().map(MergeAssetAccessFactory(MergeAssetAccess.Companion)).let {
      MergeCallerFactory(
        assetAccess = it,
        scheduler = Schedulers.computation(),
        urlSingleFactory = URLSingleFactory.make(newsFeedNetworkQueue)
      )
    }
    NewsFeedProviderFactoryHolder.configure(
      newsFeedNetworkQueue = newsFeedNetworkQueue,
      mraidFileProvider = mraidFileProvider,
      maggioNewsDir = maggioNewsDir(),
      feedTransformer = feedTransformer,
      feedUrlProvider = feedUrlProvider,
      mergeConfigProvider = mergeConfigProvider,
      newsFeedProviderConfigProvider = newsFeedProviderConfigProvider,
      mergeCallerFactory = mergeCallerFactory,
      editableFeedNames = editableFeedNames,
      beaconPoster = beaconPoster,
      applicationLifecycle = applicationLifecycle,
      entitlementsProvider = Provider.entitlementsProvider.get()
    )

    // Without a saved-articles service, a default SavedArticles instance is used.
    val savedArticles = savedArticlesService?.let { service ->
      SavedArticles(
        currentObservable = service.articles,
        startService = {
          service.update()
        },
        toggleArticle = SavedArticlesToggler(service)
      )
    } ?: SavedArticles()

    // The 24-hour setting is read once here, so a later change to the system setting is not
    // reflected until this method runs again.
    val is24HourClockEnabled = DateFormat.is24HourFormat(application.applicationContext)
    val dateFormatter = DateFormatter(is24HourClockEnabled)
    val newsArticleDateFormatter = NewsArticleDateFormatter(dateFormatter)
    val clock = NormalClock()
    val typefaceMetrics = TypefaceMetrics()
    val driverFactory = DriverFactory(
      newsArticleDateFormatter, clock, typefaceMetrics, savedArticles
    )
    // The factory builds a new FeedStylingController on each call, and all of them share the one
    // driverFactory.
    FeedStylingControllerHolder.setFactory { FeedStylingController(driverFactory) }
  }

  /**
   * Used by the news feed provider holder and the paywall HTML provider.
   */
  private fun mraidFileProvider(): () -> File? {
    // The ad manager is read on each call, so a manager set after configuration is still picked up.
    return { AdsPrivateApi.getMraidFile(Provider.adManager.get()) }
  }
}
