/*
 * Keeps privacy consent state in SharedPreferences: a boolean choice and an ask counter, both
 * keyed by policy version, plus externally supplied IAB and US strings and a comma-joined
 * accepted-keys list that apply to every version. Every read goes straight to preferences. When
 * nothing is stored, answers fall back to acceptedKeysByDefault. The setters write preferences and
 * then notify weakly held listeners with freshly read values.
 */
package fi.selbenix.maggio.library.model

import android.content.SharedPreferences
import androidx.core.content.edit
import fi.selbenix.common.privacypolicy.PrivacyPolicyConsentInterface
import fi.selbenix.common.privacypolicy.PrivacyPolicyConsentListener
import java.lang.ref.WeakReference

class PrivacyPolicyConsent(
    private val sharedPreferences: SharedPreferences,
    private val privacyPolicyVersion: Int,
    private val acceptedKeysByDefault: List<String>,
    private val skipConsentModalOnLaunch: Boolean,
) : PrivacyPolicyConsentInterface {
    /**
     * Weak references let registered listeners be collected. Cleared entries are skipped when
     * notifying but never removed.
     */
    private var listeners = mutableListOf<WeakReference<PrivacyPolicyConsentListener>>()

    /**
     * For version 3 this gives "MaggioPrivacyPolicyConsent-3", so a new version starts with no
     * stored choice.
     */
    private fun consentKey(version: Int): String {
        return "MaggioPrivacyPolicyConsent-$version"
    }

    private fun consentKey(): String {
        return consentKey(privacyPolicyVersion)
    }

    private fun timesAskedKey(version: Int): String =
        "MaggioPrivacyPolicyConsentAskCount-$version"

    private fun timesAskedKey(): String {
        return timesAskedKey(version = privacyPolicyVersion)
    }

    /**
     * Increments the per-version ask count. apply() writes it asynchronously.
     */
    fun didAskForConsent() {
        val timesAsked = this.timesAsked()
        sharedPreferences.edit()
            .putInt(timesAskedKey(), timesAsked + 1)
            .apply()
    }

    private fun timesAsked(): Int {
        return sharedPreferences.getInt(timesAskedKey(), 0)
    }

    /**
     * Null means no choice is stored for this version, which differs from an explicit false.
     */
    private fun userConsentValue(): Boolean? {
        if (!sharedPreferences.contains(consentKey())) {
            return null
        }
        return sharedPreferences.getBoolean(consentKey(), false)
    }

    /**
     * True only when all three values are stored. An empty string counts as stored.
     */
    private fun externalSettingsReceived(): Boolean {
        val iabString = sharedPreferences.getString("MaggioPrivacyPolicyConsent-Iab", null)
        val usString = sharedPreferences.getString("MaggioPrivacyPolicyConsent-Us", null)
        val acceptedKeys = sharedPreferences.getString("MaggioPrivacyPolicyConsent-Keys", null)

        return iabString != null && usString != null && acceptedKeys != null
    }

    val userMadeAChoice: Boolean
        get() {
            return userConsentValue() != null ||
                    externalSettingsReceived()
        }

    /**
     * Precedence is the explicit per-version choice, then the saved key list, then the defaults.
     */
    private fun hasConsent(): Boolean {
        return if (userMadeAChoice) {
            val consentValue = userConsentValue()
            var result = consentValue ?: false

            // Without an explicit choice, any saved accepted keys count as consent
            if (consentValue == null) {
                val savedConsentListString = sharedPreferences.getString("MaggioPrivacyPolicyConsent-Keys", null)

                // Splitting a non-blank string always yields at least one item, so any non-blank
                // list gives true. A blank list stays false.
                if (savedConsentListString != null && !savedConsentListString.isBlank()) {
                    result = savedConsentListString.split(",").isNotEmpty()
                }
            }

            result
        } else {
            acceptedKeysByDefault.isNotEmpty()
        }
    }

    private fun needsConsentChoice(): Boolean {
        // The prompt is needed only with no per-version choice, no skip flag and incomplete
        // external data.
        return userConsentValue() == null && !skipConsentModalOnLaunch && !externalSettingsReceived()
    }

    var hasConsent: Boolean
        get() = hasConsent()
        set(value) {
            setHasConsentValue(value)
        }

    private fun setHasConsentValue(value: Boolean) {
        // This compares against the derived consent, which may come from saved keys or defaults,
        // so listeners fire only when the effective value flips. The write always happens.
        val hasChanged = value != hasConsent
        this.sharedPreferences.edit()
                .putBoolean(consentKey(), value)
                .apply()

        if (hasChanged) {
            notifyListeners()
        }
    }

    val needsConsentChoice: Boolean
        get() = needsConsentChoice()

    /**
     * A listener whose referenced object is equal to one already registered is not added again.
     */
    override fun addListener(listener: PrivacyPolicyConsentListener) {
        for (item in listeners) {
            if (item.get() == listener) {
                return
            }
        }
        listeners.add(WeakReference(listener))
    }

    /**
     * Once any choice exists, "richie" follows overall consent and other keys must be in the saved
     * list. With saved "a,b", "a" is true and "c" is false. With no saved list, only "richie" can
     * be true.
     */
    override fun hasPrivacyConsentForKey(key: String): Boolean {
        return if (userMadeAChoice) {
            if (key == "richie") {
                hasConsent
            } else {
                val consentListString = sharedPreferences.getString("MaggioPrivacyPolicyConsent-Keys", null)
                consentListString?.split(",")?.contains(key) ?: false
            }
        } else {
            acceptedKeysByDefault.contains(key)
        }
    }

    override fun getAcceptedKeys(): List<String> {
        val maybeConsentListString = sharedPreferences.getString("MaggioPrivacyPolicyConsent-Keys", null)

        // This empty check matters because "".split(",") would return [""] rather than an empty
        // list.
        val maybeConsentList =
                if (maybeConsentListString != null && maybeConsentListString.isEmpty()) {
                    emptyList()
                } else if (maybeConsentListString != null) {
                    maybeConsentListString.split(",")
                } else if (userMadeAChoice) {
                    if (hasConsent) {
                        listOf("richie")
                    } else {
                        emptyList()
                    }
                } else {
                    acceptedKeysByDefault
                }

        return maybeConsentList
    }

    override fun getIabString(): String {
        return sharedPreferences.getString("MaggioPrivacyPolicyConsent-Iab", null) ?: ""
    }

    override fun getUsString(): String {
        return sharedPreferences.getString("MaggioPrivacyPolicyConsent-Us", null) ?: ""
    }

    /**
     * An empty list is stored as "", which getAcceptedKeys reads back as an empty list.
     */
    fun setConsentData(iabString: String, usString: String, acceptedKeys: List<String>) {
        val keysString = acceptedKeys.joinToString(",")

        this.sharedPreferences.edit {
            putString("MaggioPrivacyPolicyConsent-Iab", iabString)
            putString("MaggioPrivacyPolicyConsent-Us", usString)
            putString("MaggioPrivacyPolicyConsent-Keys", keysString)
        }

        // Listeners are notified unconditionally here, unlike in the boolean setter.
        notifyListeners()
    }

    /**
     * Returns the saved list as stored, or "richie" or "" from hasConsent when none is saved.
     */
    override fun getAnalyticsPrivacyPolicyConsentString(): String {
        return this.sharedPreferences.getString("MaggioPrivacyPolicyConsent-Keys", null)
            ?: if (hasConsent) "richie" else ""
    }

    private fun notifyListeners() {
        listeners.forEach {
            it.get()?.onPrivacyPolicyChanged(getIabString(), getUsString(), getAcceptedKeys())
        }
    }
}
