/*
 * Thin wrappers over kotlinx.coroutines builders. The launch helper runs the block with the outer
 * scope as its receiver, not the new coroutine's scope. Coroutines that the block launches
 * therefore become children of the outer scope's Job. The returned Job does not wait for them, and
 * cancelling it does not cancel them. The other helpers pass the block straight to runBlocking or
 * withContext.
 */
package fi.selbenix.common.coroutines

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import java.util.concurrent.Executor
import kotlin.coroutines.CoroutineContext

/**
 * Coroutine builders whose block runs with the scope it is started in as its receiver, so that
 * what the block launches belongs to that outer scope and ends with it.
 */
fun CoroutineScope.launchWithOuterScope(block: suspend CoroutineScope.() -> Unit): Job =
    launch { this@launchWithOuterScope.block() }

/**
 * On the JVM the extension above already takes the scope as its first parameter, so this overload
 * needs a different JVM name to avoid a clash.
 */
@JvmName("launchWithOuterScopeIn")
fun launchWithOuterScope(scope: CoroutineScope, block: suspend CoroutineScope.() -> Unit): Job =
    scope.launchWithOuterScope(block)

/** Blocks the calling thread until the block is done; for callers that cannot suspend. */
fun <T> runBlockingWithOuterScope(block: suspend CoroutineScope.() -> T): T =
    runBlocking(block = block)

/** Runs the block on the executor's threads and returns its result to the caller's context. */
suspend fun <T> withExecutorContext(executor: Executor, block: suspend CoroutineScope.() -> T): T =
    withContext(executor.asCoroutineDispatcher(), block)

/** Runs the block in this context and returns its result to the caller's context. */
suspend fun <T> CoroutineContext.withOuterScopeContext(block: suspend CoroutineScope.() -> T): T =
    withContext(this, block)
