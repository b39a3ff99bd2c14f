/*
 * A process-wide slot holding one AdManager.
 */
package fi.selbenix.editions.internal.ads

import fi.selbenix.ads.AdManager

/**
 * The AdManager the editions side hands to the reader.
 */
object AdManagerHolder {
    private var adManager: AdManager? = null

    fun configure(adManager: AdManager) {
        this.adManager = adManager
    }

    /**
     * Throws IllegalStateException until configure is called; a later configure replaces the
     * stored manager.
     */
    fun adManager(): AdManager =
        adManager ?: throw IllegalStateException("AdManagerHolder is not configured")
}
