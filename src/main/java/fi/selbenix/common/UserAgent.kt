/*
 * Builds the User-Agent from the package name, its version name and the JVM's http.agent property.
 * If the package info cannot be read, it logs a warning and returns null instead of a partial
 * string.
 */
package fi.selbenix.common

import android.content.Context
import android.os.Build
import fi.selbenix.common.utils.AndroidVersionUtils

/**
 * The User-Agent that the app sends with its own requests: the package and version name, then
 * the platform's default agent, e.g. "com.example.app/1.2.3 Dalvik/2.1.0 (Linux; U; Android 14; Pixel 7)".
 */
object UserAgent {
    @JvmStatic
    fun getUserAgent(context: Context): String? {
        val versionName = try {
            AndroidVersionUtils.packageInfo(context).versionName
        } catch (t: Throwable) {
            Log.warn(t)
            return null
        }
        // Without the http.agent property, a shorter text of the OS release and the device model
        // is used in its place.
        val platform = System.getProperty("http.agent")
            ?: "Android ${Build.VERSION.RELEASE}; ${Build.MODEL}"
        return "${context.packageName}/$versionName $platform"
    }
}
