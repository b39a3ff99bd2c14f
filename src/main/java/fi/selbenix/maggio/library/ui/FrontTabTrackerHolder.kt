/*
 * Process-wide map; callers add and look up trackers themselves.
 */
package fi.selbenix.maggio.library.ui

/** The front-tab tracker of each section swiper, by tab group id. */
object FrontTabTrackerHolder {
    val frontTabTrackers: MutableMap<String, FrontTabTracker> = mutableMapOf()
}
