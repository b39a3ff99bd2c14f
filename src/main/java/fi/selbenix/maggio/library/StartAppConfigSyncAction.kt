/*
 * Wraps an AppConfigUpdater as a function that starts an app config sync through syncAppConfig.
 */
package fi.selbenix.maggio.library

import fi.selbenix.maggio.library.service.AppConfigUpdater

internal object StartAppConfigSyncAction : (AppConfigUpdater) -> Unit {
    override fun invoke(updater: AppConfigUpdater) {
        updater.syncAppConfig()
    }
}
