/*
 * Lets event code read the current screen id without knowing its producer.
 */
package fi.selbenix.maggio.library.analytics

/** The id of the screen the user is on, which every analytics event carries as "ScreenId". */
interface ScreenIdProvider {
    val screenId: String?
}
