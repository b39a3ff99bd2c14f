/*
 * Combines a data string with text downloaded from configured URLs, using a merge function loaded
 * from an asset. merge reads the asset and builds a MergeCallerMerge from it. It then downloads
 * every configured URL through urlsSingle and passes the list of bodies to merge.merge on the
 * scheduler. tryMerge wraps merge so that any failure emits the input data unchanged.
 */
package fi.selbenix.maggio.library.news

import fi.selbenix.common.rx.URLDownloadRequest
import fi.selbenix.common.rx.URLSingleFactory
import fi.selbenix.maggio.library.news.configuration.NewsFeedMergeConfiguration
import io.reactivex.Scheduler
import io.reactivex.Single
import java.net.URL
import java.util.concurrent.TimeUnit

class MergeCaller(
    private val assetAccess: MergeAssetAccess,
    private val config: NewsFeedMergeConfiguration,
    private val makeMerge: (functionData: String, functionContent: String) -> MergeCallerMerge = MergeCallerMerge.Companion::duktape,
    private val scheduler: Scheduler,
    private val urlSingleFactory: URLSingleFactory,
) {
    sealed class Failure : Exception() {
        data class MergeDataBadFormat(val url: URL) : Failure()
        data class MergeUrlBadStatus(val url: URL, val status: Int) : Failure()
        data class AssetNotFound(val name: String) : Failure()
        data class NetworkError(val error: Throwable) : Failure()
        data class TimedOut(val url: URL) : Failure()
        data class JSException(val error: Throwable) : Failure()
        object MergeFailure : Failure()
    }

    /**
     * Every error from merge, including a missing asset, becomes the original data, so subscribers
     * never see a Failure.
     */
    fun tryMerge(data: String): Single<String> = merge(data)
        .doOnError {
            // The failure is ignored; the unmerged data is emitted instead.
        }
        .onErrorReturnItem(data)

    /**
     * config.timeout is in seconds. A value of 5 becomes a 5000 ms request timeout plus a 5 second
     * Rx timeout on the scheduler.
     */
    fun urlSingle(url: URL): Single<String> = urlSingleFactory
        .makeMemorySingle(
            request = URLDownloadRequest(
                url = url,
                timeoutInMilliseconds = config.timeout * 1000
            )
        )
        .onErrorResumeNext {
            // This wrapping comes before timeout, so TimedOut is not rewrapped as NetworkError.
            Single.error(Failure.NetworkError(it))
        }
        .timeout(
            config.timeout.toLong(),
            TimeUnit.SECONDS,
            scheduler,
            Single.error(Failure.TimedOut(url))
        )
        .flatMap { response ->
            val body = response.bytes
            // Only status 200 passes. A 204 fails with MergeUrlBadStatus even with a body.
            when {
                response.statusCode != 200 -> Single.error(Failure.MergeUrlBadStatus(url, response.statusCode))
                body == null -> Single.error(Failure.MergeDataBadFormat(url))
                else -> Single.just(body.toString(Charsets.UTF_8))
            }
        }

    /**
     * zip fails as soon as any download fails. Otherwise the bodies keep the order of config.urls.
     */
    fun urlsSingle(): Single<List<String>> = config
        .urls
        .map(::urlSingle)
        .let {
            // Only the string results of the downloads are kept.
            Single.zip(it) { urlSingles ->
                urlSingles
                    .mapNotNull { urlSingle ->
                        urlSingle as? String
                    }
            }
        }

    fun merge(data: String): Single<String> {
        val functionData = assetAccess
            .data(config.functionAsset)
            ?.toString(Charsets.UTF_8)
        // A missing asset fails before any download starts.
        if (functionData == null) {
            return Single.error(
                Failure.AssetNotFound(
                    name = config.functionAsset
                )
            )
        }
        // The input data is passed first and the function source second.
        val merge = makeMerge(data, functionData)
        return urlsSingle()
            .observeOn(scheduler)
            .flatMap(merge.merge)
    }
}
