/*
 * The same single-instance pattern for the tracker: the property and the function return one
 * object.
 */
package fi.selbenix.maggio.library.ui

/** The process's one ScreenTracker: which screen is shown, for analytics and screen ids. */
object ScreenTrackerHolder {
    private val tracker = ScreenTracker()

    val screenTracker: ScreenTracker
        @JvmName("screenTracker") get() = tracker

    fun getScreenTracker(): ScreenTracker = tracker
}
