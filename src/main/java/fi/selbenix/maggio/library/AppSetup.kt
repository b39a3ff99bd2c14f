/*
 * Sets up the library app's process-wide services when it is built with the Application. It
 * registers push-notification, notifications and app-config-updater instances with Provider, then
 * sets up crash reporting, native rendering libraries, the log level and the locale. Legacy Maggio
 * configuration (issue catalog, loader and library sync) waits until appdata networking is
 * delivered. It runs at startup when the current app config does not enable the Editions SDK, and
 * again after every app sync. The user profile's app config decides each branch and is re-read
 * every time, while maggioInitialized keeps the legacy setup from running more than once.
 */
package fi.selbenix.maggio.library

import android.app.Application
import android.text.TextUtils
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import fi.selbenix.ads.interfaces.AppdataNetworking
import fi.selbenix.common.Assertions
import fi.selbenix.common.ExecutorPool
import fi.selbenix.common.Log
import fi.selbenix.common.StorageOption
import fi.selbenix.common.UiThreadExecutor
import fi.selbenix.common.analytics.Event
import fi.selbenix.common.appconfig.RemoteReporting
import fi.selbenix.common.rx.RxJavaUtils
import fi.selbenix.common.utils.AndroidVersionUtils
import fi.selbenix.editions.internal.catalog.IssueCatalogHolder
import fi.selbenix.editions.internal.io.AllIssuesLoader
import fi.selbenix.editions.internal.io.OnDiskEditionsProvider
import fi.selbenix.editions.internal.provider.EditionsListProvider
import fi.selbenix.editions.internal.service.SyncBroadcaster
import fi.selbenix.editions.internal.util.DataStorage
import fi.selbenix.editions.internal.util.LocaleContextHolder
import fi.selbenix.maggio.library.event.LibraryAnalytics
import fi.selbenix.maggio.library.io.AppConfigUpdate
import fi.selbenix.maggio.library.notifications.NotificationsManager
import fi.selbenix.maggio.library.notifications.PushNotificationConfigProvider
import fi.selbenix.maggio.library.service.AppConfigUpdater
import fi.selbenix.maggio.library.service.DistributionServiceProvider
import fi.selbenix.maggio.library.service.LibrarySyncHolder
import fi.selbenix.maggio.library.standalone.R
import fi.selbenix.maggio.reader.rendering.IssueRenderingLifecycle
import java.util.Locale

class AppSetup(private val application: Application) {
    /**
     * Guards configureLegacyMaggio so its body runs at most once for this instance. Later calls
     * from the startup fallback or from any app sync completion return early.
     */
    private var maggioInitialized = false

    /**
     * Construction throws IllegalStateException when newInstance returns null, so no AppSetup
     * exists without a profile.
     */
    val userProfile: UserProfile = UserProfile.newInstance(application) ?: kotlin.run { throw IllegalStateException("could not create user profile") }
    val notificationsManager: NotificationsManager

    init {
        // Installed before any other component is created or any Rx work can start.
        RxJavaUtils.setUndeliverableExceptionHandler()

        DebugMode.setDebugModeIfNeeded(application, AndroidVersionUtils.legacyPreferences(application))

        Provider.pushNotificationConfigProvider.set(PushNotificationConfigProvider(userProfile))

        // userProfile is declared above this init block, so it is already initialized when handed
        // to the manager here.
        notificationsManager = NotificationsManager(application, userProfile)
        Provider.notificationsManager.set(notificationsManager)

        // A bound reference, so each call reads the profile's current storage location rather than
        // a value captured now.
        val storageLocationProvider = userProfile::storageLocation

        // One broadcaster instance is shared by the app config updater and the legacy library
        // sync.
        val syncBroadcaster = SyncBroadcaster(LocalBroadcastManager.getInstance(application))

        val appConfigUpdater = AppConfigUpdater(
            context = application,
            appId = application.packageName,
            distributionServiceProvider = DistributionServiceProvider,
            userProfile = userProfile,
            onAppSyncCompletedCallback = {
                Provider.appdataNetworking.get { appdataNetworking ->
                    configureLegacyMaggio(storageLocationProvider, syncBroadcaster, appdataNetworking)
                    // Runs after the configuration attempt, which does nothing if it already ran
                    // or the Editions SDK is enabled. A null librarySync means sync was never
                    // configured, and the issue sync is skipped.
                    LibrarySyncHolder.librarySync()?.syncIssues()
                }
            },
            syncBroadcaster = syncBroadcaster,
            appConfigUpdate = AppConfigUpdate.INSTANCE,
        )
        // Registered on both paths, so the post-sync callback above can configure legacy Maggio
        // even when the startup fallback was skipped.
        Provider.appConfigUpdater.set(appConfigUpdater)

        // If the Editions SDK is not enabled, fall back to legacy Maggio configuration
        if (userProfile.appConfig?.isEditionsSdkEnabled != true) {
            // A missing app config also enters this branch (null != true), but
            // configureLegacyMaggio then returns at once, leaving configuration to the post-sync
            // callback.
            Provider.appdataNetworking.get { appdataNetworking ->
                configureLegacyMaggio(storageLocationProvider, syncBroadcaster, appdataNetworking)
            }
        }

        // The provider is passed here but invoked only once, so the crash reporter gets the
        // storage location as it is at startup.
        setUpCrashReporting(storageLocationProvider)

        IssueRenderingLifecycle.loadNativeLibraries()

        // The log level comes from an integer resource, so it can vary per build without code
        // changes.
        Log.level = application.resources.getInteger(R.integer.m_richie_log_level)
        LibraryDeployment.setAssertDebugMode()

        LocaleContextHolder.configure(application, preferredLocale)
    }

    private fun configureLegacyMaggio(
        storageLocationProvider: () -> StorageOption,
        broadcaster: SyncBroadcaster,
        appdataNetworking: AppdataNetworking,
    ) {
        // If app config is missing we can't do anything
        if (userProfile.appConfig == null) {
            // With no config, neither the Maggio flag nor the Editions settings can be read.
            return
        }

        // Ensure we don't configure if the app has been fully migrated to the new Editions SDK.
        // This is checked again after fetching the app config, in case legacy configuration was
        // done in a fallback & then the user updates to the Editions SDK.
        if (userProfile.appConfig?.isEditionsSdkEnabled == true) {
            // Because this runs on every app sync, a config that later enables the Editions SDK
            // stops any legacy setup that has not yet happened.
            return
        }

        // Configures the legacy Maggio module. Can be called multiple times, only runs once
        if (maggioInitialized) {
            return
        }

        // Set before any component is built, so from here on every later call stops at the check
        // above.
        maggioInitialized = true

        application.let { application ->
            userProfile.storageLocation().let { storageLocation ->
                val issuesJsonFile = DataStorage.issuesJsonFile(application, storageLocation)
                val issuesEtagStore = userProfile.issuesEtagStore
                if (issuesJsonFile != null) {
                    // Skipped when no issues file path can be resolved for the current storage
                    // location.
                    VersionChecks.create(application, issuesEtagStore, issuesJsonFile).performClearEtagAndIssuesJsonFor201911039()
                }

                // 1. creating IssueCatalogProvider
                val issueCatalogProvider = OnDiskEditionsProvider(
                    context = application,
                    mainExecutor = UiThreadExecutor,
                    backgroundExecutor = ExecutorPool.fsExecutor,
                    storageLocationProvider = storageLocationProvider,
                )

                // 2. creating IssueCatalog
                val issuesLoader = AllIssuesLoader(
                    context = application,
                    uiExecutor = UiThreadExecutor,
                    fsExecutor = ExecutorPool.fsExecutor,
                    storageLocationProvider = storageLocationProvider,
                    migration201911039 = {
                        // Clear the stored etag so that issues.json is fetched again
                        issuesEtagStore.setEtag(null)
                    }
                )
                // The same catalog instance is read by the analytics callback below and handed to
                // LibrarySync.
                val issueCatalog = IssueCatalogHolder.configure(
                    fileLoader = issuesLoader,
                    issueCatalogProvider = issueCatalogProvider,
                )

                // The label f lets the early return leave only this lambda. With updated = false
                // nothing is written.
                val reportLatestIssueToAnalytics = f@ { issuesJsonETag: String?, updated: Boolean ->
                    if (!updated) {
                        // Report to analytics only when the json was updated.
                        return@f
                    }

                    // The file is resolved again when the callback runs, so a storage location
                    // change is reflected. A missing file reports size 0.
                    val issuesJsonFile = DataStorage.issuesJsonFile(application, userProfile.storageLocation())
                    val issuesJsonByteSize = if (issuesJsonFile != null) issuesJsonFile.length() else 0L
                    // One event per product tag: three tags give three events sharing the same
                    // etag and byte size. If a tag has no latest issue, IssueGuid is the string
                    // "null".
                    for (productTag in issueCatalog.allProductTags()) {
                        val latestIssue = issueCatalog.latestIssueForProductTag(productTag)

                        // Write analytics event
                        val event = Event.create("Did update latest available issue")
                            .withAttribute("IssueGuid", latestIssue?.uuid.toString())
                            .withAttribute("ProductTag", productTag)
                            .withAttribute("IssuesJsonEtag", issuesJsonETag)
                            .withAttribute("IssuesJsonByteSize", issuesJsonByteSize)
                        LibraryAnalytics.write(event)
                    }
                }

                // 3. configuring LibrarySync with the issue catalog and error reporter
                LibrarySyncHolder.configure(
                    context = application,
                    issueCatalog = issueCatalog,
                    syncBroadcaster = broadcaster,
                    isMaggioEnabledProvider = { userProfile.appConfig?.isMaggioEnabled ?: false },
                    canSyncIssuesProvider = userProfile::hasAppConfig,
                    issuesEtagStore = issuesEtagStore,
                    storageLocationProvider = storageLocationProvider,
                    errorReporter = { errorString, throwable -> Librarian.reportError(errorString, throwable) },
                    onIssuesUpdatedCallback = reportLatestIssueToAnalytics,
                    backgroundExecutor = ExecutorPool.fsExecutor,
                    editionsListProviderFactory = { editionsListProvider(appdataNetworking) },
                )
            }
        }
    }

    /**
     * Called through the factory lambda, so it reads the app config when the sync asks for a
     * provider. It returns null unless both the URL template and the org list are present.
     */
    private fun editionsListProvider(appdataNetworking: AppdataNetworking): EditionsListProvider? {
        val editionsIssueListUrlTemplate = userProfile.appConfig?.editionsIssueListUrlTemplate
        if (editionsIssueListUrlTemplate == null) {
            return null
        }

        val editionsOrgs = userProfile.appConfig?.editionsOrgs
        if (editionsOrgs == null) {
            return null
        }
        return EditionsListProvider(
            context = application,
            templateUrl = editionsIssueListUrlTemplate,
            orgIds = editionsOrgs.toList(),
            networking = appdataNetworking,
            issuesEtagStore = userProfile.issuesEtagStore,
            issuesHashStore = userProfile.issuesHashStore,
            fsExecutor = ExecutorPool.fsExecutor,
            storageLocationProvider = { userProfile.storageLocation() },
        )
    }

    /**
     * Getter with a side effect: an accepted locale also becomes the JVM default. Example:
     * preferred "fi" with accepted ["fi", "sv"] sets and returns Locale("fi"), while "de" logs a
     * warning and returns null.
     */
    private val preferredLocale: Locale?
        get() {
            val preferredLocale = application.getString(R.string.m_config_preferred_locale)
            // An empty or missing preferred-locale resource means no override is attempted.
            if (TextUtils.isEmpty(preferredLocale)) {
                Log.debug("No preferred locale found, skipping override.")
                return null
            }
            val acceptedLocales = application.resources.getStringArray(R.array.m_config_accepted_locales)
            if (!acceptedLocales.contains(preferredLocale)) {
                Log.warn("Locale '" + preferredLocale + "' not found in accepted locales, skipping override.")
                return null
            }
            Log.debug("Setting locale: $preferredLocale")
            // The single-argument constructor takes the whole string as the language code.
            val locale = Locale(preferredLocale)
            Locale.setDefault(locale)
            return locale
        }

    private fun setUpCrashReporting(storageLocationProvider: () -> StorageOption) {
        Librarian.setUpCrashReportSystem(application, storageLocationProvider.invoke())
        // Every assertion failure is reported with the same fixed message and no throwable.
        Assertions.setAssertionCallback { Librarian.reportError("Assertion failure", null) }
        // Applied once with the current config, then again on each app config change through the
        // listener below.
        setRemoteReportingConfig(this)
        userProfile.addAppConfigListener { setRemoteReportingConfig(this) }
    }

    companion object {
        private fun setRemoteReportingConfig(setup: AppSetup) {
            // Falls back to an empty list when the app config or its remote reporting entry is
            // missing, so reporting is cleared rather than left unchanged.
            val remoteReporting: Collection<RemoteReporting> = setup.userProfile.appConfig?.remoteReporting ?: listOf()
            Librarian.setRemoteReportingConfig(remoteReporting)
        }
    }
}
