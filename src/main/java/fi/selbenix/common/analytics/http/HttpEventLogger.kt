/*
 * Serves as both an event logger and the analytics context source, working from shared state.
 * onCreate fixes the device and app values and builds the uploader, setGlobalAttributes replaces
 * the global attributes, and logEvent merges them into each event. onCreate must run first; until
 * it makes an uploader, logEvent only records the session id. The context values are not sent with
 * events themselves; only configured parameters draw on them.
 */
package fi.selbenix.common.analytics.http

import android.content.Context
import android.os.Build
import android.os.Handler
import android.os.Looper
import fi.selbenix.ads.AnalyticsEventUploader
import fi.selbenix.ads.LocalUserTokenProvider
import fi.selbenix.common.Log
import fi.selbenix.common.R
import fi.selbenix.common.analytics.AppInstallIdentifier
import fi.selbenix.common.analytics.Event
import fi.selbenix.common.analytics.LibraryEventLogger
import fi.selbenix.common.interfaces.AnalyticsContextProvider
import fi.selbenix.common.interfaces.IUrlDownloadQueue
import fi.selbenix.common.privacypolicy.PrivacyPolicyConsentInterface
import fi.selbenix.common.utils.AndroidVersionUtils
import java.net.URL
import java.util.concurrent.Executor
import java.util.concurrent.Executors
import org.json.JSONObject

/**
 * The app's own analytics logger. Events are kept in an SQLite event store and sent in batches
 * to the configuration's "url" (see AnalyticsEventUploader for the request): each event's
 * parameters are the global attributes, the event's attributes and the configured parameters
 * (resolved against those and the analytics context). A failed send keeps the events for the
 * next one.
 *
 * Consent is asked on every event: while the privacy policy consent lacks the configured key
 * ("richie", the overall consent, when none is configured) events are dropped, and withdrawing
 * consent also drops the events not yet sent. Without a consent object nothing is gated; without
 * a URL nothing is kept or sent. The analytics context (device, app, push token, global
 * attributes and the current session) also goes to web content and feed scripts.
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
    /**
     * Replaced whole by setGlobalAttributes, so keys missing from a newer object are gone from
     * later events.
     */
    private var globalAttributes: Map<String, Any?> = emptyMap()
    private var uploader: AnalyticsEventUploader? = null
    /**
     * Starts true, so the first event seen without consent clears whatever the store already
     * holds.
     */
    private var hadConsent = true

    /**
     * Volatile so a session id written by logEvent is seen by analyticsContext on any thread.
     */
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

        // A missing or malformed URL ends onCreate here. The context values above are kept, but no
        // uploader is made, so logEvent and onSessionEnd do nothing.
        val url = configuration?.url?.let {
            runCatching { URL(it) }.onFailure { _ -> Log.error("Invalid analytics URL: $it") }.getOrNull()
        } ?: return
        // The device's own identifier is the user token that the stored events are sent with.
        val token = deviceIdentifier ?: AppInstallIdentifier.getProvider()?.id ?: context.packageName
        val mainHandler = Handler(Looper.getMainLooper())
        // With neither a device identifier nor a registered AppInstallIdentifier, the package name
        // is the token; it is also the app identifier whenever the configuration lacks app_id.
        uploader = AnalyticsEventUploader(
            context,
            Executor { mainHandler.post(it) },
            Executors.newSingleThreadExecutor(),
            configuration.appIdentifier ?: context.packageName,
            LocalUserTokenProvider(token),
            downloadQueue,
            url,
            mapOf("User-Agent" to userAgent),
        )
    }

    override fun setGlobalAttributes(globalAttributes: JSONObject?) {
        // JSON null values become Kotlin null, so they reach events as attributes without a value;
        // a null object clears every global attribute.
        this.globalAttributes = globalAttributes?.let { json ->
            json.keys().asSequence().associateWith { key -> json.opt(key).takeUnless { it == JSONObject.NULL } }
        } ?: emptyMap()
    }

    /**
     * Merged in the order base values, global attributes, SessionId, so a global attribute named
     * like a base key replaces it and SessionId overrides both.
     */
    override fun analyticsContext(): Map<String, Any?> =
        LinkedHashMap<String, Any?>(baseContext).apply {
            putAll(globalAttributes)
            sessionId?.let { put("SessionId", it) }
        }

    private fun hasConsent(): Boolean {
        val consent = privacyPolicyConsentProvider() ?: return true
        return consent.hasPrivacyConsentForKey(configuration?.consentKey ?: DEFAULT_CONSENT_KEY)
    }

    /** Runs on the main thread, where LibraryAnalytics hands events on. */
    override fun logEvent(event: Event) {
        // Taken before the uploader and consent checks, so the context follows the session even
        // while events are neither stored nor sent.
        event.attributes["SessionId"]?.let { sessionId = it }
        val uploader = uploader ?: return
        // The store is cleared only on the change from consent to none. Later events without
        // consent are just dropped, and a restored consent resets the flag so that the next
        // withdrawal clears again.
        if (!hasConsent()) {
            if (hadConsent) {
                uploader.clear()
            }
            hadConsent = false
            return
        }
        hadConsent = true

        // values, the sent attributes, is global attributes overlaid by the event's own. bound
        // adds both on top of the analytics context and is used only to resolve parameters, so
        // {"attribute": "DeviceModel"} finds the model although DeviceModel itself is not sent.
        val values = LinkedHashMap<String, Any?>(globalAttributes)
        values.putAll(event.attributes)
        val bound = LinkedHashMap(analyticsContext()).apply { putAll(values) }
        // A parameter replaces an event attribute of the same name. All parameters resolve against
        // bound as it was before any parameter was added, so one parameter cannot read another.
        configuration?.parameters?.forEach { (name, parameter) ->
            values[name] = parameter.resolve(bound)
        }
        uploader.addEvent(event.name, AnalyticsJsonWrapper(values).toJSONObject())
        uploader.upload()
    }

    /**
     * Without consent nothing is sent here, but nothing is cleared either; clearing happens only
     * in logEvent.
     */
    override fun onSessionEnd() {
        if (hasConsent()) {
            uploader?.upload()
        }
    }

    companion object {
        const val DEFAULT_CONSENT_KEY = "richie"
    }
}
