package fi.selbenix.maggio.library.news

import fi.selbenix.common.ApplicationLifecycle
import fi.selbenix.common.ExecutorPool
import fi.selbenix.common.Helpers
import fi.selbenix.common.UiThreadExecutor
import fi.selbenix.common.files.SafeFileNamer
import fi.selbenix.common.interfaces.IUrlDownloadQueue
import fi.selbenix.common.networking.ImpressionBeaconPoster
import fi.selbenix.common.urldownload.URLDownload
import fi.selbenix.maggio.library.entitlements.EntitlementsProvider
import fi.selbenix.maggio.library.news.configuration.NewsFeedClientConfiguration
import fi.selbenix.maggio.library.news.configuration.NewsFeedMergeConfiguration
import io.reactivex.Single
import java.io.File
import java.util.concurrent.Executor

/** A factory that creates [NewsFeedProviderImpl] instances. */
class NewsFeedProviderFactory(
    private val downloadQueue: IUrlDownloadQueue,
    val mraidFileProvider: () -> File?,
    private val assetsBaseDir: String,
    val feedTransformer: FeedTransformer?,
    private val feedUrlProvider: ((id: String) -> String?),
    private val mergeConfigProvider: ((id: String) -> NewsFeedMergeConfiguration?),
    private val newsFeedConfigProvider: ((id: String) -> NewsFeedClientConfiguration?),
    private val mergeCallerFactory: MergeCallerFactory,
    private val localTabGroupIds: List<String>?,
    val impressionBeaconPoster: ImpressionBeaconPoster,
    private val appLifecycle: ApplicationLifecycle,
    internal val entitlementsProvider: EntitlementsProvider?,
) {
    /**
     * Map of instantiated NewsFeedProvider objects.
     */
    private val newsFeedProviders = HashMap<String, NewsFeedProviderImpl>()

    /**
     * Background executor used by the feed downloaders and to decide which folders we should keep.
     */
    private val backgroundExecutor: Executor = ExecutorPool.cpuExecutor

    /**
     * Executor used for file system bound operations, such as reading and saving cached news feed.
     */
    private val fsExecutor: Executor = ExecutorPool.fsExecutor

    private val mainThreadExecutor = UiThreadExecutor

    /**
     * Method used to create a new [NewsFeedProviderImpl] instance.
     */
    private fun newsFeedProviderFactory(url: String, id: String?, mergeCaller: Single<MergeCaller>?): NewsFeedProviderImpl {
        // An unparseable URL throws IllegalStateException here, before any folder, download or
        // cache is created.
        val actualUrl = URLDownload.getUrlFromString(url) ?: error("Invalid URL.")

        // The folder name comes from the raw URL. It must be derived the same way in
        // removeOldFeedFolders, or a live feed's cache folder gets deleted.
        val feedBase = File(assetsBaseDir, SafeFileNamer.uniqueFileSystemSafePathComponentFromUrl(url)!!)
        val feedDownload = downloadQueue.urlDownloadFactory.downloadToMemory(actualUrl)
        // Without a tab id, the URL also serves as the cache identity.
        val newsFeedCache = NewsFeedCache(url, File(feedBase, "feed_cache").absolutePath, fsExecutor, feedTransformer, id ?: url)
        // The configuration is looked up by the download's URL string, not by the raw url
        // argument.
        val skipBackgroundRefresh = newsFeedConfigProvider.invoke(feedDownload.url.toString())?.skipBackgroundRefresh ?: false
        val sendAuthorizationHeader = newsFeedConfigProvider.invoke(feedDownload.url.toString())?.sendAuthorizationHeader ?: false
        val feedUrl = feedDownload.url.toString()

        // The token lambda runs on each call, so the current JWT is sent. It yields null when the
        // header is off or there is no entitlements provider.
        return NewsFeedProviderImpl(feedUrl, skipBackgroundRefresh, { appLifecycle.appInBackground }) { newsFeedUpdateListener ->
            NewsFeedDownloader(
                downloadQueue,
                feedDownload,
                newsFeedCache,
                newsFeedUpdateListener,
                mergeCaller,
                mainThreadExecutor,
                feedTransformer,
                id ?: url,
                backgroundExecutor,
                fsExecutor,
            ) { if (sendAuthorizationHeader) entitlementsProvider?.jwt else null }
        }
    }

    /**
     * Removes old news feed folders from the assets dir.
     * The folders of [currentActiveFeedUrls] and of local tab groups are kept.
     */
    private fun removeOldFeedFolders(currentActiveFeedUrls: Array<String>) {
        val currentActiveFolders = ArrayList<File>(currentActiveFeedUrls.size)

        currentActiveFeedUrls.forEach { url ->
            val subdir = SafeFileNamer.uniqueFileSystemSafePathComponentFromUrl(url)!!
            currentActiveFolders.add(File(assetsBaseDir, subdir))
        }

        // listFiles returns null for a missing or unreadable directory, and then nothing is
        // deleted.
        val files = File(assetsBaseDir).listFiles()

        // Delete the folder if it is not required anymore.
        files?.forEach {
            // Any folder whose name starts with a local tab group id is kept, whatever its URL.
            val localFeed = localTabGroupIds?.firstOrNull { localTabGroupId ->
                it.name.startsWith(localTabGroupId)
            } != null

            // File equality compares paths. Both sides are built from assetsBaseDir, so an active
            // feed's folder matches here.
            if (!currentActiveFolders.contains(it) && !localFeed) {
                Helpers.deleteDirectory(it)
            }
        }
    }

    /**
     * Get an instance of [NewsFeedProviderImpl] for a given [feedConfig] object.
     *
     * @param feedConfig a [NewsFeedClientConfiguration] object with the feed configuration.
     * @return an instance of [NewsFeedProviderImpl] for the given [feedConfig].
     */
    fun getNewsFeedProvider(feedConfig: NewsFeedClientConfiguration): NewsFeedProviderImpl {
        val mergeCaller = feedConfig.mergeConfig?.let(mergeCallerFactory::make)

        return getNewsFeedProvider(feedConfig.url, mergeCaller)
    }

    /**
     * Get an instance of [NewsFeedProviderImpl] for a given [tabId].
     *
     * @param tabId a [TabConfiguration.identifier].
     * @return an instance of [NewsFeedProviderImpl] for the given [tabId].
     */
    fun getNewsFeedProviderFromTabId(tabId: String): NewsFeedProviderImpl? {
        // Returns null when the tab has no feed URL.
        val feedUrl = feedUrlProvider.invoke(tabId) ?: return null
        val mergeConfig = mergeConfigProvider.invoke(tabId)

        return getNewsFeedProvider(feedUrl, mergeConfig)
    }

    /**
     * Creates a new instance, not kept by this factory, of a feed at a given [url].
     *
     * @param url the url of the feed.
     * @param feedIdentifier the [TabConfiguration.identifier] of the feed.
     */
    fun getTemporalFeedProvider(url: String, feedIdentifier: String?): NewsFeedProviderImpl = newsFeedProviderFactory(url, feedIdentifier, null)

    /**
     * Preloads all current feeds.
     */
    fun preloadCurrentFeeds() {
        newsFeedProviders.forEach { (_, v) ->
            v.preload()
        }
    }

    /**
     * Removes old news feed folders from the assets dir.
     */
    fun purgeOldFeedFolders(currentActiveFeedUrls: Array<String>) {
        // Deletion runs on the background executor, so folders may still exist when this returns.
        backgroundExecutor.execute {
            removeOldFeedFolders(currentActiveFeedUrls)
        }
    }

    fun getNewsFeedProvider(url: String, mergeConfig: NewsFeedMergeConfiguration?): NewsFeedProviderImpl {
        val mergeCaller = mergeConfig?.let(mergeCallerFactory::make)

        return getNewsFeedProvider(url, mergeCaller)
    }

    fun getNewsFeedProvider(url: String, mergeCaller: Single<MergeCaller>?): NewsFeedProviderImpl {
        // The cache key is the raw URL alone. A later call with the same URL returns the first
        // provider and ignores its mergeCaller.
        return newsFeedProviders[url] ?: newsFeedProviderFactory(url, null, mergeCaller).also {
            newsFeedProviders[url] = it
        }
    }
}
