/*
 * Fans out front-tab changes to listeners in the order they were added.
 */
package fi.selbenix.maggio.library.ui

/**
 * The front tab of one section swiper: a change of the front tab made by the app is handed to the
 * listeners, which show that tab.
 */
class FrontTabTracker {
    interface Listener {
        fun onFrontTabChanged(tabId: String)
    }

    private val listeners = mutableListOf<Listener>()

    fun addListener(listener: Listener) {
        // No duplicate check and no removal: a listener added twice is told twice.
        listeners.add(listener)
    }

    fun onFrontTabChanged(tabId: String) {
        listeners.toList().forEach { it.onFrontTabChanged(tabId) }
    }
}
