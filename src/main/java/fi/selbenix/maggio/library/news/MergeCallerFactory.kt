/*
 * Builds a MergeCaller for each merge configuration once the merge asset access is available,
 * giving every caller the same scheduler and URL single factory.
 */
package fi.selbenix.maggio.library.news

import fi.selbenix.common.rx.URLSingleFactory
import fi.selbenix.maggio.library.news.configuration.NewsFeedMergeConfiguration
import io.reactivex.Scheduler
import io.reactivex.Single

/**
 * Creates a [MergeCaller] for a merge configuration once the merge asset access is available.
 */
data class MergeCallerFactory(
    private val assetAccess: Single<MergeAssetAccess>,
    private val scheduler: Scheduler,
    private val urlSingleFactory: URLSingleFactory,
) {
    /**
     * Nothing is built until the returned Single is subscribed. Each subscription subscribes to
     * assetAccess again, and an error from it passes through unchanged.
     */
    fun make(config: NewsFeedMergeConfiguration): Single<MergeCaller> =
        assetAccess.map { assetAccess ->
            MergeCaller(
                assetAccess = assetAccess,
                config = config,
                scheduler = scheduler,
                urlSingleFactory = urlSingleFactory,
            )
        }
}
