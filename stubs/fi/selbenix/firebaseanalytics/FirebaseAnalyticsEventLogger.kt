/*
 * Stand-in for the maker's Firebase Analytics wrapper (fi.selbenix.firebaseanalytics is not
 * served here, and Firebase Analytics is a Google service that can't be reached). Not the real
 * library: the members the app calls. It turns each event into a Firebase event as the wrapper
 * must (name and parameter names reduced to letters, digits and "_", 40 characters at most; at
 * most 25 parameters; text values cut to 100 characters) and keeps it in loggedEvents instead of
 * sending it. Collection is on only with the consent key (the "firebase" entry's "consent_key",
 * else "firebase") accepted when the logger is made.
 */
package fi.selbenix.firebaseanalytics

import android.content.Context
import android.os.Bundle
import fi.selbenix.common.Log
import fi.selbenix.common.analytics.Event
import fi.selbenix.common.analytics.LibraryEventLogger
import fi.selbenix.common.analytics.http.HttpAnalyticsConfiguration
import fi.selbenix.common.privacypolicy.PrivacyPolicyConsentInterface
import org.json.JSONObject

class FirebaseAnalyticsEventLogger private constructor(
    val collectionEnabled: Boolean,
) : LibraryEventLogger {
    val loggedEvents: MutableList<Pair<String, Bundle>> = ArrayList()
    private var globalAttributes: Map<String, Any?> = emptyMap()

    override fun onCreate(context: Context) = Unit

    override fun setGlobalAttributes(globalAttributes: JSONObject?) {
        globalAttributes ?: return
        this.globalAttributes = globalAttributes.keys().asSequence().associateWith { globalAttributes.opt(it) }
    }

    override fun logEvent(event: Event) {
        if (!collectionEnabled) return
        val parameters = Bundle()
        (globalAttributes + event.attributes).entries.take(MAX_PARAMETERS).forEach { (key, value) ->
            val name = firebaseName(key)
            when (value) {
                null -> Unit
                is Number -> if (value is Double || value is Float) parameters.putDouble(name, value.toDouble()) else parameters.putLong(name, value.toLong())
                is Boolean -> parameters.putLong(name, if (value) 1 else 0)
                else -> parameters.putString(name, value.toString().take(MAX_VALUE_LENGTH))
            }
        }
        val name = firebaseName(event.name)
        synchronized(loggedEvents) { loggedEvents.add(name to parameters) }
        Log.debug("Firebase event $name $parameters")
    }

    companion object {
        private const val MAX_NAME_LENGTH = 40
        private const val MAX_PARAMETERS = 25
        private const val MAX_VALUE_LENGTH = 100

        /** "Article: closed" becomes "article_closed". */
        fun firebaseName(name: String): String =
            name.lowercase().replace(Regex("[^a-z0-9]+"), "_").trim('_').take(MAX_NAME_LENGTH).ifEmpty { "event" }

        fun create(context: Context, configuration: HttpAnalyticsConfiguration, consent: PrivacyPolicyConsentInterface?): FirebaseAnalyticsEventLogger {
            val consentKey = configuration.external?.get("firebase")?.get("consent_key")?.toString() ?: "firebase"
            return FirebaseAnalyticsEventLogger(consent?.hasPrivacyConsentForKey(consentKey) ?: true)
        }
    }
}
