/*
 * A callback that first marks remote data updating as finished on the coordinator, then notifies
 * news feed listeners.
 */
package fi.selbenix.maggio.library

internal class FeedsUpdatedAction(private val app: MaggioStandaloneApp) : Function0<Unit> {
    override fun invoke() {
        app.remoteDataUpdateCoordinator.onFinishedUpdatingData()
        app.updateNewsFeedsNotifier.feedsUpdated()
    }
}
