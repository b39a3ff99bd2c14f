/*
 * Keeps one process-wide news feed provider factory that other code, such as
 * PushNewsArticleProvider, reads without owning it. configure builds the factory from its
 * arguments and stores it. Readers see null until the first configure call or a direct assignment.
 */
package fi.selbenix.maggio.library.news

import fi.selbenix.common.ApplicationLifecycle
import fi.selbenix.common.interfaces.IUrlDownloadQueue
import fi.selbenix.common.networking.ImpressionBeaconPoster
import fi.selbenix.maggio.library.entitlements.EntitlementsProvider
import fi.selbenix.maggio.library.news.configuration.NewsFeedClientConfiguration
import fi.selbenix.maggio.library.news.configuration.NewsFeedMergeConfiguration
import java.io.File

/**
 * Process-wide holder for a single NewsFeedProviderFactory. It stays null until configure runs
 * or the factory is set.
 */
object NewsFeedProviderFactoryHolder {
    /**
     * Public and writable without synchronisation, so code may also assign it directly, and every
     * reader must handle null.
     */
    var factory: NewsFeedProviderFactory? = null

    /** Each call replaces any existing factory. */
    fun configure(
        newsFeedNetworkQueue: IUrlDownloadQueue,
        mraidFileProvider: () -> File?,
        maggioNewsDir: String,
        feedTransformer: FeedTransformer?,
        feedUrlProvider: (String) -> String?,
        mergeConfigProvider: (String) -> NewsFeedMergeConfiguration?,
        newsFeedProviderConfigProvider: (String) -> NewsFeedClientConfiguration?,
        mergeCallerFactory: MergeCallerFactory,
        editableFeedNames: List<String>?,
        beaconPoster: ImpressionBeaconPoster,
        applicationLifecycle: ApplicationLifecycle,
        entitlementsProvider: EntitlementsProvider?,
    ) {
        // The arguments are passed by position, so a change to the parameters of configure or of
        // the NewsFeedProviderFactory constructor must keep both lists in step.
        factory = NewsFeedProviderFactory(newsFeedNetworkQueue, mraidFileProvider, maggioNewsDir, feedTransformer, feedUrlProvider, mergeConfigProvider, newsFeedProviderConfigProvider, mergeCallerFactory, editableFeedNames, beaconPoster, applicationLifecycle, entitlementsProvider)
    }
}
