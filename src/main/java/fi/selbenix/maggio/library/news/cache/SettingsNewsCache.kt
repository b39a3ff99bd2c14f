/*
 * Runs a manual offline cache of news as a small state machine (Inactive, IsCaching, IsCancelling,
 * IsDeleting) held in a MutableStateFlow and shown to callers as CachingStatus. cache() launches a
 * job that collects precacher progress and folds it into the IsCaching progress fraction. cancel()
 * stops that job and shows IsCancelling until its completion handler returns the state to
 * Inactive. delete() cancels any job, waits for it, then deletes and vacuums the cache.
 */
package fi.selbenix.maggio.library.news.cache

import fi.selbenix.common.Log
import fi.selbenix.common.coroutines.launchWithOuterScope
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.sample
import kotlinx.coroutines.flow.update

public class SettingsNewsCache(
    private val newsCache: NewsCache, private val offlineCacher: ManualNewsOfflinePrecacher,
) {
    private val scope = CoroutineScope(Dispatchers.Default)
    private val stateFlow = MutableStateFlow<State>(State.Inactive)
    /**
     * Callers see only status and progress; the Job stays inside State.
     */
    public val cachingStatus: Flow<CachingStatus> = stateFlow.map { it.cachingStatus }

    internal fun updateCacheProgress(progress: ManualNewsOfflinePrecacher.CacheProgress) {
        stateFlow.value = stateFlow.value.updateCacheProgress(progress)
    }

    public fun cache() {
        // Cancelling or deleting also blocks a new run, so repeated calls start at most one job.
        if (!stateFlow.value.isInactive) {
            return
        }
        val job = scope.launchWithOuterScope {
            // Progress updates are throttled to at most one per 500 ms
            offlineCacher
                .cache()
                .sample(500)
                .collect { updateCacheProgress(it) }
        }
        stateFlow.value = State.IsCaching(Caching(progress = 0.0, job = job))
        // Runs when the job finishes, fails or is cancelled, so IsCancelling lasts until the job
        // has actually stopped, then returns to Inactive unless a delete is running.
        job.invokeOnCompletion {
            stateFlow.update { if (it is State.IsDeleting) it else State.Inactive }
        }
    }

    public fun cancel() {
        // Only a running cache can be cancelled; in any other state the call does nothing.
        val caching = stateFlow.value as? State.IsCaching ?: return
        caching.caching.job.cancel()
        stateFlow.value = State.IsCancelling(caching.caching)
    }

    public fun delete() {
        val job = when (val state = stateFlow.value) {
            is State.IsCaching -> state.caching.job
            is State.IsCancelling -> state.caching.job
            else -> null
        }
        job?.cancel()
        // Set before the cancelled job completes, so the completion handler from cache() keeps
        // IsDeleting instead of resetting to Inactive.
        stateFlow.value = State.IsDeleting
        scope.launchWithOuterScope {
            // Waits for the cancelled caching job to stop, so deletion does not overlap it.
            job?.join()
            try {
                newsCache.deleteAll()
                newsCache.vacuum()
            } catch (t: Throwable) {
                Log.warn(t)
            }
            stateFlow.value = State.Inactive
        }
    }

    /**
     * A null file size is reported as 0.
     */
    public val cacheSize: Long get() = newsCache.fileSize ?: 0

    public sealed interface CachingStatus {
        public data object Inactive : CachingStatus
        public data class IsCaching(public val progress: Double) : CachingStatus
        public data class IsCancelling(public val progress: Double) : CachingStatus
        public data object IsDeleting : CachingStatus
    }

    public data class Caching(public val progress: Double, public val job: Job)

    public sealed class State {
        public data object Inactive : State()
        public data class IsCaching(public val caching: Caching) : State()
        public data class IsCancelling(public val caching: Caching) : State()
        public data object IsDeleting : State()

        public val cachingStatus: CachingStatus
            get() = when (this) {
                is Inactive -> CachingStatus.Inactive
                is IsCaching -> CachingStatus.IsCaching(caching.progress)
                is IsCancelling -> CachingStatus.IsCancelling(caching.progress)
                is IsDeleting -> CachingStatus.IsDeleting
            }

        public val isInactive: Boolean get() = this is Inactive

        public fun updateCacheProgress(progress: ManualNewsOfflinePrecacher.CacheProgress): State {
            // Progress arriving outside IsCaching, for example after cancel(), is dropped.
            if (this !is IsCaching) {
                return this
            }
            val caching = this.caching
            val newProgress = when {
                // Failed items count as processed: 3 completed and 1 failed out of 8 gives 0.5. A
                // total of 0 gives 0.0 instead of dividing by zero.
                progress.total > 0 -> (progress.failed + progress.completed).toDouble() /
                    progress.total

                else -> 0.0
            }
            return IsCaching(caching.copy(progress = newProgress))
        }
    }
}
