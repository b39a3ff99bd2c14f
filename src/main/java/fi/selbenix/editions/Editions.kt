/*
 * Sets up the edition services in two phases. Construction does the synchronous part: on-disk
 * storage, networking, preference stores, and the cover, presenter, downloaded-edition and
 * disk-usage services; it then registers the object in EditionsHolder and rejects any second
 * instance. initialize() does the asynchronous part: it refreshes the app config, then on the main
 * scope clears legacy JSON catalogs and builds the SQLite-backed catalog provider and the services
 * that need it. It then resolves an AdManager, configures the reader and the IssueDownloader, and
 * completes isInitCompleted. Concurrent initialize calls share one pending SingleSubject, and
 * updateFeed waits on isInitCompleted.
 */
package fi.selbenix.editions

import android.annotation.SuppressLint
import android.app.Application
import android.content.ContentValues
import android.content.Context
import android.content.SharedPreferences
import android.net.ConnectivityManager

import fi.selbenix.ads.AdManager
import fi.selbenix.ads.interfaces.AppdataNetworking
import fi.selbenix.common.CoroutineContexts
import fi.selbenix.common.ExecutorPool
import fi.selbenix.common.Log
import fi.selbenix.common.Scopes
import fi.selbenix.common.StorageOption
import fi.selbenix.common.UiThreadExecutor
import fi.selbenix.common.UiThreadTokenProvider
import fi.selbenix.common.appconfig.AppconfigStore
import fi.selbenix.common.appconfig.EditionsConfig
import fi.selbenix.common.networking.NetworkStateProvider
import fi.selbenix.common.rx.RxJavaUtils
import fi.selbenix.common.rx.subscribeBy
import fi.selbenix.common.shared.TokenProvider
import fi.selbenix.common.utils.AndroidVersionUtils
import fi.selbenix.common.utils.RichieErrorReporting
import fi.selbenix.editions.internal.AppConfigUpdater
import fi.selbenix.editions.internal.DownloadedEditionsManagerImpl
import fi.selbenix.editions.internal.DownloadedEditionsProviderImpl
import fi.selbenix.editions.internal.EditionCoverProviderImpl
import fi.selbenix.editions.internal.EditionPresenterImpl
import fi.selbenix.editions.internal.EditionProductsProviderImpl
import fi.selbenix.editions.internal.EditionProviderImpl
import fi.selbenix.editions.internal.EditionUpdater
import fi.selbenix.editions.internal.EditionsDiskUsageProviderImpl
import fi.selbenix.editions.internal.EventSink
import fi.selbenix.editions.internal.OnDiskEditionsUpdater
import fi.selbenix.editions.internal.ads.AdManagerHolder
import fi.selbenix.editions.internal.ads.EpaperAdPlacementMode
import fi.selbenix.editions.internal.ads.getEpaperAdPlacementMode
import fi.selbenix.editions.internal.entitlements.DownloadInfoProvider
import fi.selbenix.editions.internal.event.AnalyticsEventWriter
import fi.selbenix.editions.internal.io.OnDiskEditionsProvider
import fi.selbenix.editions.internal.model.IssuesEtagStore
import fi.selbenix.editions.internal.model.IssuesHashStore
import fi.selbenix.editions.internal.provider.EditionsDatabaseListProvider
import fi.selbenix.editions.internal.service.IssueDownloader
import fi.selbenix.editions.internal.service.MaggioPrivateApi
import fi.selbenix.editions.internal.util.AdsPrivateApi
import fi.selbenix.editions.internal.util.DataStorage
import fi.selbenix.maggio.reader.Maggio
import fi.selbenix.maggio.reader.model.VariantConfigurator
import io.reactivex.subjects.SingleSubject

import java.util.UUID
import java.util.concurrent.Executor

import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class Editions {

    /**
     * Used only to build the AppConfigUpdater.
     */
    private val appId: String
    /**
     * Null when built from a plain Context; the cover provider then treats the network as always
     * available, and performInit cannot create an AdManager itself.
     */
    private val application: Application?
    private val tokenProvider: TokenProvider
    /**
     * When null, configureAnalytics returns early and the analytics event writer is left
     * unconfigured.
     */
    private val analyticsListener: AnalyticsListener?
    internal var adManager: AdManager? = null
    /**
     * Chosen in init: the explicit argument first, then one derived from adManager, then a fresh
     * instance built from context.
     */
    internal lateinit var appdataNetworking: AppdataNetworking
        private set
    private val fsBackgroundExecutor: Executor = ExecutorPool.fsExecutor
    private val mainThreadExecutor: UiThreadExecutor = UiThreadExecutor

    /**
     * Replaced wholesale by setConfiguration; both constructors default to
     * EditionsConfiguration(1.0f).
     */
    internal var configuration: EditionsConfiguration
    private val context: Context

    /**
     * Emits once, and only after every step of performInit succeeds; initialize checks hasValue to
     * skip repeats, and updateFeed subscribers are held until it emits.
     */
    internal val isInitCompleted = SingleSubject.create<Unit>()
    /**
     * Non-null only while an init is pending, so overlapping initialize calls attach to the same
     * result.
     */
    private var initSubject: SingleSubject<Boolean>? = null

    internal lateinit var onDiskEditionsProvider: OnDiskEditionsProvider
        private set
    internal lateinit var appconfigStore: AppconfigStore<EditionsConfig>
        private set

    /**
     * This and the other services assigned in performInit throw
     * UninitializedPropertyAccessException if read before performInit reaches their assignment.
     */
    internal lateinit var editionUpdater: EditionUpdater
        private set
    lateinit var downloadedEditionsProvider: DownloadedEditionsProvider
        private set
    lateinit var downloadedEditionsManager: DownloadedEditionsManager
        private set
    internal lateinit var onDiskEditionsUpdater: OnDiskEditionsUpdater
        private set
    lateinit var editionProvider: EditionProvider
        private set
    lateinit var editionProductsProvider: EditionProductsProvider
        private set
    lateinit var editionCoverProvider: EditionCoverProvider
        private set
    lateinit var editionsDiskUsageProvider: EditionsDiskUsageProvider
        private set
    lateinit var editionPresenter: EditionPresenter
        private set

    /**
     * Shared by the etag and hash stores created in init.
     */
    private lateinit var preferences: SharedPreferences
    private lateinit var issuesEtagStore: IssuesEtagStore
    private lateinit var issuesHashStore: IssuesHashStore
    private lateinit var appConfigUpdater: AppConfigUpdater<EditionsConfig>

    /**
     * Requires a non-null adManager, because without an Application performInit has no way to
     * create one.
     */
    constructor(
        appId: String,
        tokenProvider: TokenProvider,
        analyticsListener: AnalyticsListener?,
        context: Context,
        adManager: AdManager,
        configuration: EditionsConfiguration = EditionsConfiguration(1.0f),
        networking: AppdataNetworking? = null,
    ) {
        this.appId = appId
        this.application = null
        this.adManager = adManager
        this.context = context
        // Callers' token providers are always wrapped before being stored or handed to
        // DownloadInfoProvider.
        this.tokenProvider = UiThreadTokenProvider(tokenProvider)
        this.analyticsListener = analyticsListener
        this.configuration = configuration
        // Must run after all field assignments above, since init reads context, adManager and
        // analyticsListener.
        init(networking)
    }

    /**
     * Leaves adManager null, so performInit creates one from the appconfig's app id; context is
     * the application context.
     */
    constructor(
        appId: String,
        tokenProvider: TokenProvider,
        analyticsListener: AnalyticsListener?,
        application: Application,
        configuration: EditionsConfiguration = EditionsConfiguration(1.0f),
        networking: AppdataNetworking? = null,
    ) {
        this.appId = appId
        this.application = application
        this.context = application.applicationContext
        this.tokenProvider = UiThreadTokenProvider(tokenProvider)
        this.analyticsListener = analyticsListener
        this.configuration = configuration
        init(networking)
    }

    fun setConfiguration(configuration: EditionsConfiguration) {
        this.configuration = configuration
    }

    /**
     * Wraps the listener in an EventSink before handing it to AnalyticsEventWriter.
     */
    private fun configureAnalytics() {
        val analyticsListener = this.analyticsListener
            ?: return
        AnalyticsEventWriter.configure(true, EventSink(analyticsListener), null)
    }

    private fun init(networking: AppdataNetworking?) {
        // Installed before the singleton check, so it is set even when construction is rejected.
        RxJavaUtils.setUndeliverableExceptionHandler()
        // EditionsHolder.instance is assigned only as the last step of init, so a constructor that
        // throws earlier leaves the holder empty.
        if (EditionsHolder.instance != null) {
            throw AssertionError("Only one instance of Editions can be created during the lifetime of the hosting application")
        }

        onDiskEditionsProvider = OnDiskEditionsProvider(
            context, UiThreadExecutor, ExecutorPool.fsExecutor, StorageLocationProvider,
        )

        configureAnalytics()

        // An explicit networking argument wins even when an adManager is also present.
        appdataNetworking = networking
            ?: adManager?.let { AdsPrivateApi.appdataNetworking(it) }
                    ?: AppdataNetworkingPrivateApi.createAppdataNetworking(context)
        preferences = AndroidVersionUtils.legacyPreferences(context)
        issuesEtagStore = IssuesEtagStore(preferences)
        issuesHashStore = IssuesHashStore(preferences)
        // The same preferences file backs both the AppconfigStore and the AppConfigUpdater.
        val appconfigPreferences = context.getSharedPreferences("richie-editions-appconfig", Context.MODE_PRIVATE)
        appconfigStore = AppconfigStore(
            EditionsConfig::class.java,
            appconfigPreferences,
        )
        appConfigUpdater = AppConfigUpdater(
            context,
            appId,
            appdataNetworking,
            appdataNetworking,
            appconfigStore,
            appconfigPreferences,
            NetworkStateProvider(context),
        )
        downloadedEditionsProvider = DownloadedEditionsProviderImpl(onDiskEditionsProvider)
        // The first lambda reports connectivity, the second whether an edition id is among the
        // downloaded editions.
        val editionCoverProvider = EditionCoverProviderImpl(
            appdataNetworking,
            context,
            {
                // With the Context constructor application is null, so this resolves to true and
                // covers are treated as reachable.
                val connectivityManager = application?.getSystemService(Context.CONNECTIVITY_SERVICE)
                        as? ConnectivityManager
                connectivityManager?.let { AndroidVersionUtils.isInternetConnectionAvailable(it) } ?: true
            },
            { editionId: UUID ->
                downloadedEditionsProvider.downloadedEditions().map { it.id }.contains(editionId)
            },
        )
        this.editionCoverProvider = editionCoverProvider
        editionPresenter = EditionPresenterImpl(context, onDiskEditionsProvider, downloadedEditionsProvider)
        downloadedEditionsManager =
            DownloadedEditionsManagerImpl(context, downloadedEditionsProvider, mainThreadExecutor)
        editionsDiskUsageProvider = EditionsDiskUsageProviderImpl(
            context,
            StorageLocationProvider,
            mainThreadExecutor,
            fsBackgroundExecutor,
        )
        // Registered only after every service above is built.
        EditionsHolder.instance = this
    }

    /**
     * Returns the pending subject if one exists; otherwise starts an appconfig update and
     * completes a new subject with true only when every step succeeds, or false at the first
     * failed step.
     */
    @SuppressLint("CheckResult")
    private fun performInit(): SingleSubject<Boolean> {
        val currentSubject = initSubject
        if (currentSubject != null) { // Init ongoing, return the subject.
            return currentSubject
        }

        val subject = SingleSubject.create<Boolean>()

        // The updated flag is not consulted; success depends only on appconfigStore holding a
        // config after the update attempt.
        appConfigUpdater.updateAppConfig { updated: Boolean ->
            Scopes.main.launch {
                val appconfig: EditionsConfig? = appconfigStore.appconfig
                if (appconfig == null) {
                    RichieErrorReporting.addBreadcrumb("Editions initialization: Failed to get appconfig.")
                    subject.onSuccess(false)
                    return@launch
                }
                // Catalogs are read from SQLite files, so legacy files ending in issues.json are
                // removed before the on-disk provider refreshes.
                deleteJsonCatalogs()
                onDiskEditionsProvider.refresh()

                var editionsProvider =
                    configureEditionsListProvider(appconfig, appdataNetworking)
                // Null when the appconfig lacks the issue list template or the org list, or the
                // catalog directory is unavailable.
                if (editionsProvider == null) {
                    RichieErrorReporting.addBreadcrumb("Editions initialization: Failed to create editions catalog provider.")
                    subject.onSuccess(false)
                    return@launch
                }
                editionUpdater = EditionUpdater(editionsProvider, onDiskEditionsProvider)
                editionProvider = EditionProviderImpl(editionsProvider)
                editionProductsProvider = EditionProductsProviderImpl(editionsProvider)
                // These casts hold because init assigns exactly these implementations and both
                // setters are private.
                onDiskEditionsUpdater = OnDiskEditionsUpdater(
                    editionsProvider, onDiskEditionsProvider,
                    downloadedEditionsManager as DownloadedEditionsManagerImpl,
                    editionPresenter as EditionPresenterImpl,
                )

                // A constructor-supplied AdManager is used as is; otherwise one is created only
                // when an Application is available and the appconfig names an app id.
                val adManager = this@Editions.adManager
                if (adManager == null) {
                    val application = this@Editions.application
                    if (application != null) {
                        val richieAppId = appconfig.richieAppId
                        if (richieAppId == null) {
                            RichieErrorReporting.addBreadcrumb("Editions initialization: richieAppId not found in appconfig, if you have an AdManager instance pass it to the Editions constructor.")
                            subject.onSuccess(false)
                            return@launch
                        }

                        this@Editions.adManager =
                            AdsPrivateApi.createAdManager(
                                application,
                                richieAppId,
                                StorageOption.INTERNAL,
                                this@Editions.appdataNetworking,
                                true,
                            )
                        // Slot ads are enabled only on an AdManager created here, not on one
                        // passed in.
                        this@Editions.adManager?.setUsesSlotAds()
                    }
                }
                if (this@Editions.adManager == null) {
                    RichieErrorReporting.addBreadcrumb("Editions initialization: Unable to create AdManager.")
                    subject.onSuccess(false)
                    return@launch
                }

                // Must precede configureMaggio, which reads the manager back from AdManagerHolder.
                AdManagerHolder.configure(this@Editions.adManager!!)

                // The appconfig placement string becomes a mode; only DYNAMIC later turns the
                // reader's preplaced-ads flag on.
                val plannedEpaperAdPlacement =
                    getEpaperAdPlacementMode(appconfig.epaperAdPlacementMode)
                // A missing crosswords setting counts as disabled.
                val crosswordsCompetitionEnabled = appconfig.enableCrosswords ?: false
                configureMaggio(plannedEpaperAdPlacement, crosswordsCompetitionEnabled)

                val issueDownloaderConfigProvider = IssueDownloaderConfigProvider(this@Editions, appconfig)
                // Every callback is empty, so downloader progress and failures are not acted on
                // here.
                val eventListener = object : IssueDownloader.EventListener {
                    override fun onDownloadBegan(issueValues: ContentValues) {}

                    override fun onDownloadCancelled(issueValues: ContentValues) {}

                    override fun onDownloadCompleted(issueValues: ContentValues, failedPages: Long) {}

                    override fun onDownloadFailed(issueValues: ContentValues) {}

                    override fun onDownloadResumed(issueValues: ContentValues) {}

                    override fun onDownloadedIssueIsReadyToRead(issueValues: ContentValues) {}

                    override fun onProcessingCompleted(issueValues: ContentValues) {}

                    override fun onProcessingResumed(issueValues: ContentValues) {}

                    override fun onProcessingStopped(issueValues: ContentValues) {}
                }
                // The variant list is ordered by what this device supports, most preferred first.
                val downloadInfoProvider = DownloadInfoProvider(
                    appconfig.editionsIssueMetadataUrl, this@Editions.appdataNetworking, this@Editions.tokenProvider,
                    VariantConfigurator.buildPrioritizedSupportedVariantsList(context)
                )
                IssueDownloader.configure(
                    context,
                    StorageOption.INTERNAL,
                    issueDownloaderConfigProvider,
                    eventListener,
                    IssueDownloader.ErrorHandler { _, _ -> },
                    IssueDownloader.MaggioConfigurator { },
                    onDiskEditionsProvider,
                    downloadInfoProvider,
                )

                // Completed before subject, so completion callbacks and updateFeed subscribers
                // both see init as done.
                isInitCompleted.onSuccess(Unit)
                subject.onSuccess(true)
            }
        }

        initSubject = subject
        // doFinally runs only with a subscriber, hence the subscribe; once the subject emits,
        // initSubject is cleared, so a call after a failed init starts over.
        subject.doFinally { initSubject = null }.subscribe()
        return subject
    }

    /**
     * When init has already succeeded, this only logs a warning, and completion is never invoked.
     */
    fun initialize(completion: (Boolean) -> Unit) {
        if (isInitCompleted.hasValue()) {
            Log.warn { "Editions has already been initialized." }
            return;
        }
        performInit().subscribeBy(
            onSuccess = { completed -> completion(completed) },
        )
    }

    /**
     * Runs immediately when init has already succeeded, because SingleSubject replays its value;
     * if init never succeeds, completion is never called.
     */
    fun updateFeed(completion: (Boolean) -> Unit) {
        isInitCompleted.subscribeBy {
            editionUpdater.updateEditions { completion(it) }
        }
    }

    /**
     * Runs on the file-system context; deletes every file ending in issues.json beside the catalog
     * JSON path, ignoring delete results and swallowing any exception so init continues.
     */
    private suspend fun deleteJsonCatalogs() {
        withContext(CoroutineContexts.fs) {
            try {
                val catalogJson = DataStorage.issuesJsonFile(context, StorageOption.INTERNAL)
                val issuesDir = catalogJson?.parentFile
                if (issuesDir != null) {
                    val files = issuesDir.listFiles()
                    files?.forEach {
                        if (it.name.endsWith("issues.json")) {
                            it.delete()
                        }
                    }
                }
            } catch (_: Exception) {
            }
        }
    }

    /**
     * Builds the catalog file name from the URL template; for example "catalog.json" becomes
     * "catalog.sqlite3". Every ".json" occurrence is replaced, and null is returned on any missing
     * input.
     */
    private fun configureEditionsListProvider(
        config: EditionsConfig,
        appdataNetworking: AppdataNetworking,
    ): EditionsDatabaseListProvider? {
        val editionConfigString = config.editionsIssueListUrlTemplate ?: return null
        val orgs = config.editionsOrgs ?: return null
        val catalogsUrl = DataStorage.catalogDatabaseDir(context, StorageOption.INTERNAL)?.absolutePath ?: return null
        val catalogFileName = editionConfigString.replace(".json", ".sqlite3")
        return EditionsDatabaseListProvider(catalogsUrl, catalogFileName, orgs.toList(), appdataNetworking)
    }

    private fun configureMaggio(plannedEpaperAdPlacement: EpaperAdPlacementMode, crosswordsCompetitionEnabled: Boolean) {
        val adManager = AdManagerHolder.adManager()
        // The display is asserted non-null, so a null display throws inside the init coroutine and
        // the subject is never completed.
        val display = AndroidVersionUtils.display(context)!!
        Maggio.configureInstance(adManager, display, context)
        // Preplaced-ads mode is true only when the planned placement is DYNAMIC.
        MaggioPrivateApi.injectPreplacedAdsMode(Maggio.getInstance(), plannedEpaperAdPlacement == EpaperAdPlacementMode.DYNAMIC)
        MaggioPrivateApi.injectEnableCrosswords(Maggio.getInstance(), crosswordsCompetitionEnabled)
    }
}
