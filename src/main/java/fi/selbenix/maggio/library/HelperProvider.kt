/*
 * An object, so every caller in the process shares this one mainActivityShown holder.
 */
package fi.selbenix.maggio.library

import fi.selbenix.common.promise.ProviderSingleWrapper

/**
 * Process-wide flags of the library screen: mainActivityShown is set the first time the library
 * activity resumes, so its single emits once the main screen has been shown.
 */
object HelperProvider {
    val mainActivityShown = ProviderSingleWrapper<Boolean>()
}
