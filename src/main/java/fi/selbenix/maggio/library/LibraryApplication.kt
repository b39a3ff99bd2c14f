/*
 * Application entry point that, unless running in a ProcessPhoenix restart process, builds the app
 * setup and starts MaggioStandalone, or marks the SD card as missing when the chosen storage is
 * unavailable. On memory pressure it clears Picasso's image cache.
 */
package fi.selbenix.maggio.library

import androidx.multidex.MultiDexApplication
import com.jakewharton.processphoenix.ProcessPhoenix
import fi.selbenix.common.rx.subscribeBy
import fi.selbenix.editions.internal.util.DataStorage
import fi.selbenix.maggio.library.util.PicassoHolder

class LibraryApplication : MultiDexApplication() {
    private val maggioStandalone = MaggioStandalone.INSTANCE

    private fun createStandaloneApp(userProfile: UserProfile, appSetup: AppSetup) {
        maggioStandalone.create(this, userProfile, appSetup.notificationsManager)
    }

    override fun onCreate() {
        super.onCreate()

        // A ProcessPhoenix restart process exists only to relaunch the app, so full initialisation
        // is skipped.
        if (ProcessPhoenix.isPhoenixProcess(this)) {
            return
        }

        val appSetup = AppSetup(this)
        appSetup.userProfile.run {
            when {
                // The standalone app is not created when the profile's SD-card storage cannot be
                // reached; it is only flagged as missing.
                DataStorage.isUsingSdCardStorageButIsNotAvailable(storageLocation(), this@LibraryApplication) ->
                    maggioStandalone.setSdCardMissing()
                else -> createStandaloneApp(this, appSetup)
            }
        }
    }

    override fun onTrimMemory(level: Int) {
        super.onTrimMemory(level)

        // Clears the cache at every trim level that is passed in, once the cache is emitted.
        PicassoHolder.lruCache.subscribeBy { cache ->
            cache.clear()
        }
    }
}
