/*
 * Builds a fresh FeedsUpdateTracker over the given providers on each feedsData call and returns
 * that tracker's update Single, replacing any tracker kept from an earlier call.
 */
package fi.selbenix.maggio.library.localnews;

import fi.selbenix.maggio.library.news.NewsFeedProviderImpl;
import io.reactivex.Single;

import java.util.List;

import kotlin.jvm.internal.Intrinsics;

public final class FeedsDataProvider {
    private final List<NewsFeedProviderImpl> providers;
    private FeedsUpdateTracker tracker;

    public FeedsDataProvider(List<NewsFeedProviderImpl> providers) {
        Intrinsics.checkNotNullParameter(providers, "providers");
        this.providers = providers;
    }

    public final Single<List<String>> feedsData() {
        tracker = new FeedsUpdateTracker(this.providers);
        return tracker.update();
    }
}
