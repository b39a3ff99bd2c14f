/*
 * Shared setup for the news tests. standInUserProfile loads the app config from the stubs folder
 * with its addresses rewritten, after clearing the process-wide UserProfile. setUpNews then
 * installs the asset pack, layouts, feed providers and article networking in the process-wide
 * holders the app code reads, all aimed at the given server. setUpNews reads profile.appConfig, so
 * standInUserProfile must run first. httpGet and texts are small helpers for assertions: a status
 * and body pair, and the texts of a view tree.
 */
package fi.selbenix.maggio.library.news

import android.app.Application
import android.util.DisplayMetrics
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import fi.selbenix.common.ApplicationLifecycle
import fi.selbenix.common.networking.ImpressionBeaconPoster
import fi.selbenix.common.rx.URLSingleFactory
import fi.selbenix.common.urldownload.URLDownloadQueue
import fi.selbenix.common.utils.AndroidVersionUtils
import fi.selbenix.editions.internal.util.LocaleContextHolder
import fi.selbenix.maggio.library.MergeAssetAccessFactory
import fi.selbenix.maggio.library.Provider
import fi.selbenix.maggio.library.UserProfile
import fi.selbenix.maggio.library.assetpacks.AssetPack
import fi.selbenix.maggio.library.assetpacks.AssetPackHolder
import fi.selbenix.maggio.library.entitlements.EntitlementsProvider
import fi.selbenix.maggio.library.n3k.ConfigSelector
import fi.selbenix.maggio.library.n3k.ConfigSelectorHolder
import fi.selbenix.maggio.library.n3k.FeedStylingController
import fi.selbenix.maggio.library.n3k.FeedStylingControllerHolder
import fi.selbenix.maggio.library.n3k.driverFactory
import fi.selbenix.maggio.library.news.cache.NewsCache
import fi.selbenix.maggio.library.news.configuration.NewsFeedClientConfiguration
import io.reactivex.Single
import io.reactivex.schedulers.Schedulers
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import standin.StandInServer

/** The stand-in app config, its addresses pointed at the given stand-in server. */
fun standInUserProfile(app: Application, server: StandInServer): UserProfile {
    // The stub config's addresses share one fixed prefix. Replacing it with server.baseUrl()
    // points every URL at this test's server, so a feed at that prefix plus news/feeds/front.json
    // becomes the server's base plus the same path.
    val json = File("stubs/standin/data/v4/appconfig").readText().replace("http://127.0.0.1:8765/", server.baseUrl())
    // The profile is one per process; a profile of an earlier test's application would read that one's settings.
    UserProfile::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
    // commit writes synchronously, so the profile built on the next line reads this config.
    AndroidVersionUtils.legacyPreferences(app).edit().putString(UserProfile.WHO_AM_I, json).commit()
    // onAppConfigUpdated runs before the profile is returned, so callers get it already updated.
    return UserProfile.nonNullInstance(app).also { it.onAppConfigUpdated() }
}

/** The news parts as the app's start sets them up: asset pack, layouts, feed providers, article networking. */
fun setUpNews(app: Application, profile: UserProfile, server: StandInServer, newsDir: File, mraid: File? = null) {
    LocaleContextHolder.configure(app, null)
    setUpLayouts()
    val tabs = profile.appConfig!!.tabConfigurations
    // configProvider maps a feed URL to the newsFeedConfig of the first tab with that URL, and
    // feedUrlProvider maps a tab identifier to its feed URL. Both give null when no tab matches.
    configureFeedProviders(app, newsDir, { url -> tabs.firstOrNull { it.newsFeedConfig?.url == url }?.newsFeedConfig },
        feedUrlProvider = { id -> tabs.firstOrNull { it.identifier == id }?.newsFeedConfig?.url }, mraid = mraid)
    Provider.newsNetworking.update(
        NewsNetworking(
            object : NewsNetworkingConnectionProvider {
                // Connections are opened straight from the URL, with no extra setup.
                override fun openConnection(url: URL) = url.openConnection()
            },
            null,
            URL(server.baseUrl() + "news/articles"),
            NewsCache().apply { create() },
            { it },
        )
    )
}

/** The stand-in asset pack, its layout specification and the n3k styling, as the app's start sets them. */
fun setUpLayouts() {
    // This is the same pack path configureFeedProviders wraps in a Single.
    AssetPackHolder.injectAssetPack(AssetPack("stubs/standin/data/assetpack", DisplayMetrics(), 1f))
    ConfigSelectorHolder.inject(ConfigSelector(AssetPackHolder.getAssetPackObservable()))
    // One driver factory is built here and shared by every FeedStylingController the lambda
    // creates.
    val driverFactory = driverFactory()
    FeedStylingControllerHolder.setFactory { FeedStylingController(driverFactory) }
}

/** The feed providers as MaggioStandaloneApp.configureNewsFeedProviderHolder configures them, merging with the asset pack's scripts. */
fun configureFeedProviders(
    app: Application,
    newsDir: File,
    configProvider: (String) -> NewsFeedClientConfiguration?,
    transformer: FeedTransformer? = null,
    entitlementsProvider: EntitlementsProvider? = null,
    feedUrlProvider: (String) -> String? = { null },
    mraid: File? = null,
): NewsFeedProviderFactory {
    // One queue serves the feed downloads, the merge caller's URL singles and the beacon poster.
    val queue = URLDownloadQueue("news_feeds", app)
    val assetPack = Single.just(AssetPack("stubs/standin/data/assetpack", DisplayMetrics(), 1f))
    NewsFeedProviderFactoryHolder.configure(
        newsFeedNetworkQueue = queue,
        mraidFileProvider = { mraid },
        maggioNewsDir = newsDir.path,
        feedTransformer = transformer,
        feedUrlProvider = feedUrlProvider,
        mergeConfigProvider = { null },
        newsFeedProviderConfigProvider = configProvider,
        mergeCallerFactory = MergeCallerFactory(assetPack.map(MergeAssetAccessFactory(MergeAssetAccess.Companion)), Schedulers.computation(), URLSingleFactory.make(queue)),
        editableFeedNames = null,
        beaconPoster = ImpressionBeaconPoster.makeURLDownloading(queue),
        applicationLifecycle = ApplicationLifecycle(object : ApplicationLifecycle.Callbacks {
            override fun onAppToBackground() {}
            override fun onAppToForeground() {}
        }),
        entitlementsProvider = entitlementsProvider,
    )
    // requireNotNull throws IllegalArgumentException if configure left the holder's factory null.
    return requireNotNull(NewsFeedProviderFactoryHolder.factory)
}

/** The status and body of a GET. */
fun httpGet(url: String): Pair<Int, String> {
    val connection = URL(url).openConnection() as HttpURLConnection
    val status = connection.responseCode
    // HttpURLConnection throws from inputStream for error statuses, so from 400 up the errorStream
    // is read instead. A null errorStream gives an empty body.
    val stream = if (status < 400) connection.inputStream else connection.errorStream
    return status to (stream?.readBytes()?.toString(Charsets.UTF_8) ?: "")
}

/** Every text a view shows, its children's in order. */
fun texts(view: View): List<String> = when (view) {
    is TextView -> listOf(view.text.toString())
    is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
    else -> emptyList()
}
