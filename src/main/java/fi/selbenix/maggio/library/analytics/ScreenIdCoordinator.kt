/*
 * Starts with a random screen id and makes a new one on each navigation the tracker reports, so
 * events on either side of a navigation carry different ids.
 */
package fi.selbenix.maggio.library.analytics

import fi.selbenix.maggio.library.ui.ScreenTracker
import java.util.UUID

/** A new screen id each time the screen tracker reports that the user navigated. */
class ScreenIdCoordinator : ScreenTracker.ScreenTrackerListener, ScreenIdProvider {
    override var screenId: String = UUID.randomUUID().toString()
        private set

    override fun onUserNavigatedToNewScreen() {
        screenId = UUID.randomUUID().toString()
    }
}
