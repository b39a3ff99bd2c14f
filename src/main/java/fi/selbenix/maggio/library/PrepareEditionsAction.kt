/*
 * Builds an EditionsStandalone from the app's package name, context, zoom factor and networking,
 * plus the given token provider and ad manager. It then initializes the instance and publishes it
 * through Provider.editionsStandalone.
 */
package fi.selbenix.maggio.library

import fi.selbenix.ads.AdManager
import fi.selbenix.maggio.library.editions.EditionsStandalone
import fi.selbenix.maggio.library.editions.EditionsTokenProvider

internal class PrepareEditionsAction(
    private val app: MaggioStandaloneApp,
    private val editionsTokenProvider: EditionsTokenProvider,
    private val adManager: AdManager
) {
    suspend operator fun invoke() {
        val editionsStandalone = EditionsStandalone(
            app.application.packageName,
            editionsTokenProvider,
            app.application,
            adManager,
            app.userProfile.zoomFactor,
            app.appdataNetworking
        ).also { editionsStandalone ->
            val setupOk = editionsStandalone.initialize()
            // A failed initialize becomes an exception that reaches the suspend caller, so
            // Provider.editionsStandalone is left unchanged.
            if (!setupOk) {
                throw Exception("Unable to initialize Editions")
            }
        }
        Provider.editionsStandalone.set(editionsStandalone)
    }
}
