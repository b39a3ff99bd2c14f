/*
 * Stores a random UUID in SharedPreferences on the first read and returns the stored one
 * afterwards; a static slot holds the instance that other code uses.
 */
package fi.selbenix.common.analytics

import android.content.SharedPreferences
import java.util.UUID

/**
 * A random identifier made on the first launch and kept in the given preferences until the app is
 * uninstalled or its data is cleared.
 */
class AppInstallIdentifier(private val preferences: SharedPreferences) {
    val id: String
        /**
         * Synchronized so two first reads on one instance cannot store two different UUIDs;
         * apply() updates the in-memory value at once.
         */
        @Synchronized get() {
            preferences.getString(KEY, null)?.let { return it }
            val created = UUID.randomUUID().toString()
            preferences.edit().putString(KEY, created).apply()
            return created
        }

    companion object {
        private const val KEY = "richie_app_install_identifier"

        /**
         * Volatile so readers on any thread see the latest setProvider value.
         */
        @Volatile
        private var current: AppInstallIdentifier? = null

        @JvmStatic
        fun setProvider(provider: AppInstallIdentifier?) {
            current = provider
        }

        @JvmStatic
        fun getProvider(): AppInstallIdentifier? = current
    }
}
