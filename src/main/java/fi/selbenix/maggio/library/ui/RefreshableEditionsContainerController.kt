/*
 * Drives a SwipeRefreshLayout's spinner from feed updates of the editions standalone that the
 * provider hands to the callback. A pull gesture launches a suspending feed update in the given
 * scope and hides the spinner once it returns. The update-cycle flow is collected in the same
 * scope to show the spinner while UPDATING and hide it on FINISHED, so updates not started by a
 * pull also show it.
 */
package fi.selbenix.maggio.library.ui

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import fi.selbenix.maggio.library.Provider
import fi.selbenix.maggio.library.editions.EditionsStandalone
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.launch

class RefreshableEditionsContainerController(
    private val swipeRefreshLayout: SwipeRefreshLayout,
    private val coroutineScope: CoroutineScope,
) {
    init {
        @Suppress("RemoveRedundantQualifierName")
        Provider.editionsStandalone.get { optionalStandalone ->
            val standalone = optionalStandalone.value ?: return@get
            swipeRefreshLayout.setOnRefreshListener {
                coroutineScope.launch {
                    standalone.suspendUpdateFeed()
                    // Hide the spinner once the feed update has completed.
                    swipeRefreshLayout.isRefreshing = false
                }
            }
            standalone.updateCycleFlow.onEach { updateCycleState ->
                when (updateCycleState) {
                    EditionsStandalone.UpdateCycleState.UPDATING -> {
                        swipeRefreshLayout.isRefreshing = true
                    }
                    EditionsStandalone.UpdateCycleState.FINISHED -> {
                        swipeRefreshLayout.isRefreshing = false
                    }
                    else -> Unit
                }
            }
                .launchIn(coroutineScope)
        }
    }
}
