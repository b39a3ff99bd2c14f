/*
 * Builds a plain-text block of "key: value" lines that describes the app, device, user and
 * session. The constructor reads the display, push token, version name, app label and package name
 * once. Global attributes are parsed lazily from stored JSON. appInfo starts from an empty string
 * and threads it through the private String extensions in a fixed order, each one appending lines.
 * Callers set signedIn, userToken and accessLevelAnalytics beforehand, and these are read on each
 * call.
 */
package fi.selbenix.maggio.library.model

import android.content.Context
import android.content.pm.PackageManager
import android.content.res.Resources
import android.os.Build
import android.view.Display
import fi.selbenix.common.Log
import fi.selbenix.common.analytics.AnalyticsUtils
import fi.selbenix.common.utils.AndroidVersionUtils
import fi.selbenix.maggio.library.paywall.AccessLevelAnalytics
import fi.selbenix.maggio.library.util.DiskUtils
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import org.json.JSONObject

internal class AppDebugInfoProvider(
    private val contextProvider: () -> Context,
    private val userAgent: String,
    private val appSetIdentifier: String?
) {
    /**
     * The fraction field is the millisecond count, zero-padded to six digits; init switches this
     * format to UTC.
     */
    private val timestampFormatDefault = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSSSS", Locale.US)
    /**
     * Init never changes this format's zone, so it keeps the device's default time zone.
     */
    private val timestampFormatRFC3339 = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZZZZZ", Locale.US)

    /**
     * These three keep "unknown" unless init reads the package data successfully.
     */
    var versionNumber = "unknown"
    var appName = "unknown"
    var applicationId = "unknown"
    /**
     * Only read when appInfo runs, so set it before calling.
     */
    var signedIn = false
    var userToken = ""

    // Null when no global attributes are stored or they can't be parsed
    val globalAttributes: Map<String, Any>? by lazy {
        try {
            // Expects a JSON object stored in legacy preferences under "global_attributes".
            val globalAttributesJson = AndroidVersionUtils.legacyPreferences(contextProvider()).getString("global_attributes", null)
            val globalAttributes = mutableMapOf<String, Any>()
            if (globalAttributesJson != null) {
                val attributeJson = JSONObject(globalAttributesJson)
                for (key in attributeJson.keys()) {
                    // Values are stored as JSONObject returns them, so nested objects and arrays
                    // stay JSON types.
                    val value = attributeJson[key]
                    globalAttributes[key] = value
                }
                // A stored empty object gives an empty map, not null.
                globalAttributes
            } else {
                null
            }
        } catch (e: Exception) {
            // Malformed JSON or any other failure gives null; lazy caches whichever result comes
            // first.
            null
        }
    }

    val display: Display?
    val firebaseInstanceId: String

    var accessLevelAnalytics: AccessLevelAnalytics? = null

    init {
        val context = contextProvider()
        display = AndroidVersionUtils.display(context)
        firebaseInstanceId =
            AndroidVersionUtils.legacyPreferences(context).getString("push_instance_token", "unknown") ?: "unknown"
        try {
            context.packageManager?.let { packageManager ->
                versionNumber = AndroidVersionUtils.packageInfo(context).versionName ?: versionNumber
                appName = packageManager.getApplicationLabel(AndroidVersionUtils.applicationInfo(context)).toString()
            }
            // If NameNotFoundException is thrown before this line, applicationId stays "unknown".
            applicationId = context.packageName
        } catch (e: PackageManager.NameNotFoundException) {
            Log.error("unable to get app info for analytics")
        }
        timestampFormatDefault.timeZone = TimeZone.getTimeZone("UTC")
    }

    //region Public Methods

    fun appInfo() =
        ""
            .injectAppSetInfo()
            .injectGlobalAttributes()
            .injectOrientation()
            .injectTimestamp()
            .injectSystemInfo()
            .injectSignedInStatus()
            .injectExternalAttributes()
            .injectAppInfo()
            .injectDeviceInfo()

    //endregion

    //region Private Methods

    private fun addAttribute(appInfo: String, key: String, value: Any) : String {
        // Each attribute becomes one newline-terminated line, with the value converted via
        // toString, e.g. "UserIsSignedIn: true\n".
        return appInfo + key + ": " + value + "\n"
    }

    private fun String.injectAppSetInfo(): String {
        var appInfo = this

        // Adds a line only when an identifier was passed in.
        appSetIdentifier?.let {
            addAttribute(appInfo,"AppSetIdentifier", it)?.let { newAppInfo ->
                appInfo = newAppInfo
            }
        }
        return appInfo
    }

    private fun String.injectGlobalAttributes(): String {
        var appInfo = this

        // mutableMapOf preserves insertion order, so lines follow the JSON key iteration order.
        globalAttributes?.let { attributes ->
            for (attribute in attributes.entries) {
                addAttribute(appInfo, attribute.key, attribute.value)?.let { newAppInfo ->
                    appInfo = newAppInfo
                }
            }
        }
        return appInfo
    }

    private fun String.injectOrientation(): String {
        // Derives an orientation from the display resolution, then maps it to the analytics form.
        return AnalyticsUtils.getOrientationFromResolution(display)
            .let {
                return@let AnalyticsUtils.getAnalyticsOrientation(it)
            }.let {
                addAttribute(this, "Orientation", it)
            }
    }

    private fun String.injectTimestamp(): String {
        // One Date serves both formats, so the two timestamps describe the same instant.
        val date = Date()
        return this
            .let {
                val timestamp = timestampFormatDefault.format(date)
                addAttribute(it,"Timestamp", timestamp)
            }.let {
                val timestamp = timestampFormatRFC3339.format(date)
                addAttribute(it, "TimestampLocalTZ", timestamp)
            } ?: this
    }

    private fun String.injectSystemInfo(): String {
        val androidVersion = Build.VERSION.RELEASE
        return addAttribute(this, "OSVersion", androidVersion)
            .let {
                addAttribute(it, "IsAndroid", true)
            }
            .let {
                addAttribute(it, "FirebaseInstanceId", firebaseInstanceId)
            }
    }

    private fun String.injectAppInfo(): String {
        return addAttribute(this, "AppName", appName)
            ?.let {
                addAttribute(it, "Version", versionNumber)
            }
            ?.let {
                addAttribute(it, "BundleID", applicationId)
            }
            ?.let {
                addAttribute(it, "UserAgent", userAgent)
            }
            ?: this
    }

    private fun String.injectExternalAttributes(): String {
        return addAttribute(this, "RichieDeviceIdentifier", userToken)
            ?.let {
                // PublisherExternalUserId is added only when an external user id is stored.
                AndroidVersionUtils.legacyPreferences(contextProvider()).getString("fi.selbenix.maggio.library.UserProfile.externalUserId", null)?.let { externalUserId ->
                    addAttribute(it, "PublisherExternalUserId", externalUserId)
                } ?: it
            }
            ?.let { updatedAppInfo ->
                accessLevelAnalytics?.let { analytics ->
                    addAttribute(updatedAppInfo, "AccessLevel", analytics.accessLevel().analyticsValue)
                } ?: updatedAppInfo
            } ?: this
    }

    private fun String.injectSignedInStatus(): String {
        return addAttribute(this, "UserIsSignedIn", signedIn) ?: this
    }

    private fun String.injectDeviceInfo(): String {
        // Takes the size from system resources as width x height, e.g. "1080x2400".
        val resolution = "${Resources.getSystem().displayMetrics.widthPixels}x${Resources.getSystem().displayMetrics.heightPixels}"
        return addAttribute(this, "SCREEN_RESOLUTION", resolution)
            ?.let {
                // Disk values are queried fresh on every appInfo call.
                addAttribute(it, "DISK_TOTAL_MB", DiskUtils.totalSpace())
            }
            ?.let {
                addAttribute(it, "DISK_FREE_MB", DiskUtils.freeSpace())
            }
            ?.let {
                addAttribute(it, "DISK_USED_MB", DiskUtils.usedSpace())
            }
            ?: this
    }

    //endregion
}
