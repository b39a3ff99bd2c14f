/*
 * A sealed pair, so a when over an update covers every case without an else branch.
 */
package fi.selbenix.maggio.library.entitlements

/**
 * Result of an entitlements refresh. Success carries the stored token, null after clearing.
 */
sealed class EntitlementsUpdate {
    data class Success(val result: String?) : EntitlementsUpdate()
    data class Failure(val exception: Exception) : EntitlementsUpdate()
}
