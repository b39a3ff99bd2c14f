/*
 * Inside the Handler extensions, calls with a Runnable first resolve to Handler's own members; the
 * top-level postDelayed calls the extension, since no member takes a Long and a function.
 */
@file:JvmName("HandlerExtensionsKt")

package fi.selbenix.common.utils

import android.os.Handler
import android.os.Looper

import fi.selbenix.common.Log

/**
 * Entry point for the id-dispatching Runnable; it runs the block directly.
 */
fun invokePostAtTime(function: () -> Unit) = function()

/**
 * Entry point for the id-dispatching Runnable; it runs the block directly.
 */
fun invokePostDelayed(function: () -> Unit) = function()

/**
 * Runs block on the handler's thread at the given uptime. The token lets callers cancel it
 * with removeCallbacksAndMessages(token).
 */
fun Handler.postAtTime(uptimeMillis: Long, token: Any, block: () -> Unit) {
    // The block is wrapped in a new Runnable, so removeCallbacks can't match it by the block; only
    // the token removes it.
    postAtTime({ block() }, token, uptimeMillis)
}

/**
 * delayMillis counts from now, and block runs on the handler's thread.
 */
fun Handler.postDelayed(delayMillis: Long, block: () -> Unit) {
    postDelayed({ block() }, delayMillis)
}

/**
 * Posts to the calling thread's Looper. On a thread without one, only a warning is logged and
 * block never runs.
 */
fun postDelayed(delayMillis: Long, block: () -> Unit) {
    val looper = Looper.myLooper()
    if (looper != null) {
        Handler(looper).postDelayed(delayMillis, block)
    } else {
        Log.warn { "No looper available" }
    }
}
