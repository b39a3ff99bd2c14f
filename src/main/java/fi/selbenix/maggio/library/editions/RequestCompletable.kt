/*
 * A fun interface, so a Kotlin lambda can be passed wherever one is wanted.
 */
package fi.selbenix.maggio.library.editions

/**
 * Handed to a sign-in or paywall view; complete() is called once the user has gained access, so
 * the request that needed it can go on.
 */
fun interface RequestCompletable {
    fun complete()
}
