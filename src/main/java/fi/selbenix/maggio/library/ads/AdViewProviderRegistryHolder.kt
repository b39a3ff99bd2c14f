/*
 * Holds the one process-wide banner ad provider registry that the ad code shares.
 */
package fi.selbenix.maggio.library.ads

object AdViewProviderRegistryHolder {
    val adViewProviderRegistry = AdViewProviderRegistry()
}
