/*
 * Keeps one process-wide flag; since the flag is volatile, a write on one thread is seen by reads
 * on any other.
 */
package fi.selbenix.common

/**
 * Whether this process runs with alpha (debug mode) settings. Set at start from the debug-mode
 * token; off until then.
 */
object AlphaBuildSettings {
    @Volatile
    private var alphaBuild = false

    fun isAlphaBuild(): Boolean = alphaBuild

    fun setIsAlphaBuild(isAlphaBuild: Boolean) {
        alphaBuild = isAlphaBuild
    }
}
