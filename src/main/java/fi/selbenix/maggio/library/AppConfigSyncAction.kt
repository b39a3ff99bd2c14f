/*
 * Adapts an AppConfigUpdater into a one-argument function that asks it to sync the app config.
 */
package fi.selbenix.maggio.library

import fi.selbenix.maggio.library.service.AppConfigUpdater

internal object AppConfigSyncAction : (AppConfigUpdater) -> Unit {
    override fun invoke(updater: AppConfigUpdater) {
        updater.syncAppConfig()
    }
}
