package fi.selbenix.common.analytics.http

import android.content.Context
import android.os.Build
import fi.selbenix.common.Log
import fi.selbenix.common.R
import fi.selbenix.common.analytics.Event
import fi.selbenix.common.analytics.LibraryEventLogger
import fi.selbenix.common.interfaces.AnalyticsContextProvider
import fi.selbenix.common.interfaces.IUrlDownloadQueue
import fi.selbenix.common.privacypolicy.PrivacyPolicyConsentInterface
import fi.selbenix.common.urldownload.URLDownload
import fi.selbenix.common.utils.AndroidVersionUtils
import org.json.JSONObject
import java.net.URL

/**
 * Sends each analytics event as one JSON POST to the configuration's URL: the event's name, time
 * and attributes, the analytics context, and the configuration's parameters resolved against
 * both. Nothing is sent without a URL, or when the configuration names a consent key that the
 * user has not accepted. Its analytics context (device, app, push token, global attributes and
 * the current session) also goes to web content and feed scripts.
 */
class HttpEventLogger(
    private val configuration: HttpAnalyticsConfiguration?,
    private val deviceIdentifier: String?,
    private val downloadQueue: IUrlDownloadQueue,
    private val userAgent: String,
    private val privacyPolicyConsentProvider: () -> PrivacyPolicyConsentInterface?,
    private val pushToken: String,
) : LibraryEventLogger, AnalyticsContextProvider {

    private val baseContext = LinkedHashMap<String, Any?>()
    private var globalAttributes: Map<String, Any?> = emptyMap()

    @Volatile
    private var sessionId: Any? = null

    override fun onCreate(context: Context) {
        baseContext["DeviceType"] = context.getString(R.string.richie_http_event_device_type)
        baseContext["DeviceModel"] = Build.MODEL
        baseContext["OSVersion"] = Build.VERSION.RELEASE
        baseContext["AppVersion"] = try {
            AndroidVersionUtils.packageInfo(context).versionName
        } catch (e: Exception) {
            null
        }
        baseContext["AppIdentifier"] = configuration?.appIdentifier
        baseContext["AppSetIdentifier"] = deviceIdentifier
        baseContext["PushToken"] = pushToken
    }

    override fun setGlobalAttributes(globalAttributes: JSONObject?) {
        this.globalAttributes = globalAttributes?.let { json ->
            json.keys().asSequence().associateWith { key -> json.opt(key).takeUnless { it == JSONObject.NULL } }
        } ?: emptyMap()
    }

    override fun analyticsContext(): Map<String, Any?> =
        LinkedHashMap<String, Any?>(baseContext).apply {
            putAll(globalAttributes)
            sessionId?.let { put("SessionId", it) }
        }

    override fun logEvent(event: Event) {
        event.attributes["SessionId"]?.let { sessionId = it }
        val url = configuration?.url?.let { runCatching { URL(it) }.getOrNull() } ?: return
        configuration.consentKey?.let { key ->
            val consent = privacyPolicyConsentProvider()
            if (consent != null && !consent.hasPrivacyConsentForKey(key)) {
                return
            }
        }
        val context = analyticsContext()
        val values = LinkedHashMap(context).apply { putAll(event.attributes) }
        val body = JSONObject()
            .put("name", event.name)
            .put("timestamp", System.currentTimeMillis())
            .put("context", AnalyticsJsonWrapper(context).toJSONObject())
            .put("attributes", AnalyticsJsonWrapper(event.attributes).toJSONObject())
        configuration.parameters?.forEach { (name, parameter) ->
            body.put(name, JSONObject.wrap(parameter.resolve(values)) ?: JSONObject.NULL)
        }

        val download = URLDownload(url, null)
        download.requestMethod = URLDownload.RequestMethod.POST
        download.contentType = "application/json"
        download.setRequestHeader("User-Agent", userAgent)
        download.bytesToUpload = body.toString().toByteArray(Charsets.UTF_8)
        download.listener = object : URLDownload.Listener() {
            override fun onCompletion(download: URLDownload, succeeded: Boolean, error: Exception?) {
                if (!succeeded || download.httpStatusCode / 100 != 2) {
                    Log.warn("Analytics event ${event.name} not sent: ${error ?: download.httpStatusCode}")
                }
            }
        }
        downloadQueue.queueDownload(download)
    }
}
