/*
 * Logger that filters by numeric level and appends a shared stack of context maps to each message.
 * Lower numbers are more severe: error is 2, warn 3, info 4, debug 5, verbose 6. addContext and
 * addContextKey push onto the stack, popContext removes the newest entry and clearContext empties
 * it. All access to the stack is synchronized on the instance.
 */
package fi.selbenix.maggio.library.n3k

import fi.selbenix.common.Log

@Suppress("TooManyFunctions")
class StylingLog(private val useLogging: Boolean = true) {
    /**
     * Threshold: a message is dropped when its level number is greater than this.
     */
    private var level = 5
    private var context: MutableList<Map<String, Any>> = mutableListOf()

    fun addContext(map: Map<String, Any>) {
        synchronized(this) {
            this.context.add(map)
        }
    }

    fun addContextKey(key: String, value: Any) {
        addContext(mapOf(key to value))
    }
    
    fun clearContext() {
        synchronized(this) {
            context.clear()
        }
    }

    fun popContext() {
        synchronized(this) {
            // Popping an empty stack does nothing instead of throwing.
            if (context.isNotEmpty()) {
                context.removeLast()
            }
        }
    }

    fun debug(message: String, error: Throwable? = null, context: Map<String, Any>? = null) {
        log(5, message, error, context)
    }

    fun info(message: String, error: Throwable? = null, context: Map<String, Any>? = null) {
        log(4, message, error, context)
    }

    fun verbose(message: String, error: Throwable? = null, context: Map<String, Any>? = null) {
        log(6, message, error, context)
    }

    fun warn(message: String, error: Throwable? = null, context: Map<String, Any>? = null) {
        log(3, message, error, context)
    }

    fun error(message: String, error: Throwable? = null, context: Map<String, Any>? = null) {
        log(2, message, error, context)
    }

    private fun log(level: Int, message: String, error: Throwable?, context: Map<String, Any>? = null) {
        if (level > this.level) {
            return
        }
        // Copies the stack under the lock so formatting runs without holding it; a per-call
        // context is added last and never stored.
        val localContext: List<Map<String, Any>> = synchronized(this) {
            if (context != null) {
                val localContext = this.context.toMutableList()
                localContext.add(context)
                localContext
            } else {
                this.context.toList()
            }
        }

        val flatContext = flatten(localContext).map { (k, v) -> "$k: $v" }.joinToString()
        // With no context the message stays as it is; otherwise the flattened pairs follow it, for
        // example "Loaded a: 1, b: 2".
        val finalMessage = if (flatContext.isNotEmpty()) "$message $flatContext" else message

        if (useLogging) {
            Log.log(
                level,
                finalMessage,
                error,
                1,
            )
        } else {
            // When useLogging is false, the message is printed with its level prefix and the
            // error's text after it.
            print("$level: $finalMessage" + error?.toString().orEmpty())
        }
    }
}
