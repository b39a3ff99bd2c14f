/*
 * Turns analytics token download callbacks into a single RxJava SingleEmitter result and reports
 * each outcome to the app's launch log listener. A received token marks the launch step complete
 * and succeeds the Single; a failure errors it.
 */
package fi.selbenix.maggio.library

import fi.selbenix.ads.interfaces.IAnalyticsUserTokenDownloader
import fi.selbenix.common.Log
import io.reactivex.SingleEmitter

internal class UserTokenListener(
    private val app: MaggioStandaloneApp,
    private val emitter: SingleEmitter<String>,
) : IAnalyticsUserTokenDownloader.TokenListener {
    override fun onFailedTokenDownload() {
        app.launchLogListener.onLogChanged("Getting user token, failed!")
        Log.error("could not get user token")
        // The exception message is the USER_TOKEN launch error code.
        emitter.onError(Exception(LaunchError.USER_TOKEN.code))
    }

    override fun onReceivedToken(userToken: String) {
        app.launchLogListener.onStepCompleted(LaunchCompletedSteps.GET_USER_TOKEN.value)
        app.launchLogListener.onLogChanged("Getting user token, done!")
        emitter.onSuccess(userToken)
    }
}
