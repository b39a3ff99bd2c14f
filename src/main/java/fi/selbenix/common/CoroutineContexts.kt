package fi.selbenix.common

import kotlinx.coroutines.asCoroutineDispatcher
import kotlin.coroutines.CoroutineContext

/**
 * Coroutine dispatchers over the executors of ExecutorPool, so coroutines and executor tasks
 * share the same threads.
 */
object CoroutineContexts {
    /** File system work, one task at a time. */
    val fs: CoroutineContext = ExecutorPool.fsExecutor.asCoroutineDispatcher()

    /** Network work, at most 10 at once. */
    val network: CoroutineContext = ExecutorPool.networkCpuPool.asCoroutineDispatcher()

    /** CPU work, unbounded pool. */
    val cpuPool: CoroutineContext = ExecutorPool.cpuPoolExecutor.asCoroutineDispatcher()
}
