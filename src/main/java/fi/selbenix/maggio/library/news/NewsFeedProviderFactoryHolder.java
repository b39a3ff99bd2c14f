package fi.selbenix.maggio.library.news;

import fi.selbenix.common.ApplicationLifecycle;
import fi.selbenix.common.interfaces.IUrlDownloadQueue;
import fi.selbenix.common.networking.ImpressionBeaconPoster;
import fi.selbenix.maggio.library.entitlements.EntitlementsProvider;

import java.util.List;

import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;

/**
 * Process-wide holder for a single NewsFeedProviderFactory. The field is static and
 * unsynchronized, and it stays null until configure or setFactory runs.
 */
public final class NewsFeedProviderFactoryHolder {
    public static final NewsFeedProviderFactoryHolder INSTANCE = new NewsFeedProviderFactoryHolder();
    private static NewsFeedProviderFactory factory;

    private NewsFeedProviderFactoryHolder() {
    }

    /**
     * Each call replaces any existing factory. feedTransformer, list and entitlementsProvider are
     * passed on without a null check, while every other argument must be non-null.
     */
    public final void configure(IUrlDownloadQueue downloadQueue, Function0 mraidFileProvider, String assetsBaseDir, FeedTransformer feedTransformer, Function1 feedUrlProvider, Function1 mergeConfigProvider, Function1 newsFeedConfigProvider, MergeCallerFactory mergeCallerFactory, List<String> list, ImpressionBeaconPoster impressionBeaconPoster, ApplicationLifecycle applicationLifecycle, EntitlementsProvider entitlementsProvider) {
        Intrinsics.checkNotNullParameter(downloadQueue, "downloadQueue");
        Intrinsics.checkNotNullParameter(mraidFileProvider, "mraidFileProvider");
        Intrinsics.checkNotNullParameter(assetsBaseDir, "assetsBaseDir");
        Intrinsics.checkNotNullParameter(feedUrlProvider, "feedUrlProvider");
        Intrinsics.checkNotNullParameter(mergeConfigProvider, "mergeConfigProvider");
        Intrinsics.checkNotNullParameter(newsFeedConfigProvider, "newsFeedConfigProvider");
        Intrinsics.checkNotNullParameter(mergeCallerFactory, "mergeCallerFactory");
        Intrinsics.checkNotNullParameter(impressionBeaconPoster, "impressionBeaconPoster");
        Intrinsics.checkNotNullParameter(applicationLifecycle, "appLifecycle");
        factory = new NewsFeedProviderFactory(downloadQueue, mraidFileProvider, assetsBaseDir, feedTransformer, feedUrlProvider, mergeConfigProvider, newsFeedConfigProvider, mergeCallerFactory, list, impressionBeaconPoster, applicationLifecycle, entitlementsProvider);
    }

    public final NewsFeedProviderFactory getFactory() {
        return factory;
    }

    /**
     * Accepts null, which clears the factory.
     */
    public final void setFactory(NewsFeedProviderFactory newsFeedProviderFactory) {
        factory = newsFeedProviderFactory;
    }
}
