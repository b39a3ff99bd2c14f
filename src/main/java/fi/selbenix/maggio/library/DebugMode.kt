/*
 * Turns a signed token received through an intent URI into switches for the alpha build settings
 * and certificate pinning. didReceiveJwt only stores the raw token under "DebugMode.jwt" and
 * checks nothing. setDebugModeIfNeeded then reads it back, has decodeJwt verify it against the
 * embedded key, and turns the claims into DebugModeSettings. Those settings count only when their
 * application id matches the package name. A newly stored token takes effect only on the next
 * setDebugModeIfNeeded call.
 */
package fi.selbenix.maggio.library

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.util.Base64
import androidx.annotation.VisibleForTesting
import fi.selbenix.common.AlphaBuildSettings
import fi.selbenix.common.Log
import io.jsonwebtoken.Claims
import io.jsonwebtoken.Jws
import io.jsonwebtoken.Jwts
import java.security.KeyFactory
import java.security.Security
import java.security.interfaces.ECPublicKey
import java.security.spec.X509EncodedKeySpec
import java.util.Date
import org.spongycastle.jce.provider.BouncyCastleProvider

/**
 * _DebugMode_ is enabled by a JWT signed with the bundled EC public key.
 * The token carries an expiration date, the `application_id` it applies to and a `debug_mode` flag.
 * While debug mode is active, alpha build settings are enabled and certificate pinning is disabled.
 */
@SuppressLint("ApplySharedPref")
object DebugMode {

    /**
     * Base64 text of an X.509-encoded EC public key; decodeDebugModeSettings applies trimIndent
     * before passing it to ecPubKeyFromString.
     */
    private val secpDerLegacyPublicKey =
    """
        MFkwEwYHKoZIzj0CAQYIKoZIzj0DAQcDQgAETcbJ+RhP4jfCTYbjifETJ0LrozMy
        MT7DjbiuNP/2CqAPQQCVtd7DW5louXdVFwOVf8pLqNFFxFvgG0DpXusyfA==
    """

    init {
        // Registers the provider that ecPubKeyFromString requests by the name "SC"; without it
        // that lookup fails.
        Security.addProvider(BouncyCastleProvider())
    }

    /**
     * Any parse or signature failure is logged and becomes null, so an invalid token leaves debug
     * mode off instead of throwing.
     */
    private fun decodeJwt(secpDERPublicKey: String, jwt: String): Jws<Claims>? {
        return try {
            Jwts.parser()
                .setSigningKey(ecPubKeyFromString(secpDERPublicKey))
                .parseClaimsJws(jwt)
        } catch (e: Exception) {
            Log.error(e)
            null
        }
    }

    /**
     * Look for debug mode settings in the intent data, save it, and return true if so.
     */
    @JvmStatic
    fun didReceiveJwt(preferences: SharedPreferences, intent: Intent): Boolean {
        return saveDebugModeSettingsFromIntent(intent, preferences)
    }

    private fun ecPubKeyFromString(secpDERPublicKey: String): ECPublicKey {
        val kf = KeyFactory.getInstance("ECDSA", "SC")
        val x509ks = X509EncodedKeySpec(Base64.decode(secpDERPublicKey, Base64.DEFAULT))
        return kf.generatePublic(x509ks) as ECPublicKey
    }

    private fun saveDebugModeSettingsFromIntent(
        intent: Intent,
        prefs: SharedPreferences
    ): Boolean {
        // Only a URI whose host is "set" and which has a token query parameter is accepted; with
        // token=abc, "abc" is stored. commit writes synchronously, so the token is saved before
        // true is returned.
        val data = intent.data ?: return false
        if (data.host != "set") return false
        val token = data.getQueryParameter("token") ?: return false
        prefs.edit().putString("DebugMode.jwt", token).commit()
        return true
    }

    @VisibleForTesting
    data class DebugModeSettings(
        val expirationDate: Date,
        val debugModeEnabled: Boolean,
        val applicationId: String
    ) {
        companion object {
            @VisibleForTesting
            fun from(jwt: Jws<Claims>): DebugModeSettings? {
                try {
                    val exp: Date = jwt.body.expiration
                    // These casts throw if a claim is missing or has another type, and the catch
                    // turns that into null.
                    val debugMode = jwt.body["debug_mode"] as Boolean
                    val appId = jwt.body["application_id"] as String
                    return DebugModeSettings(exp, debugMode, appId)
                } catch (e: Exception) {
                    Log.error(e)
                    return null
                }
            }
        }
    }

    @VisibleForTesting
    internal fun decodeDebugModeSettings(context: Context, jwt: String?): DebugModeSettings? {
        if (jwt == null) return null
        val decodedJwt =
            decodeJwt(secpDerLegacyPublicKey.trimIndent(), jwt)
                ?: return null
        val settings = DebugModeSettings.from(decodedJwt)
        // A token issued for another application id is rejected, so it cannot enable debug mode in
        // a different package.
        if (settings?.applicationId == context.packageName) {
            return settings
        }
        return null
    }

    fun setDebugModeIfNeeded(context: Context, preferences: SharedPreferences) {
        val jwt = preferences.getString("DebugMode.jwt", null)
        val decodedJwt = decodeDebugModeSettings(context, jwt)
        val debugModeEnabledInPrefs = decodedJwt?.debugModeEnabled == true
        // A missing or rejected token gives 0, so the expiry comparison below is false and debug
        // mode stays off.
        val expirationDateMillisInPrefs = decodedJwt?.expirationDate?.time ?: 0L
        val isDebugModeActive =
            debugModeEnabledInPrefs && (expirationDateMillisInPrefs > Date().time)

        AlphaBuildSettings.setIsAlphaBuild(isDebugModeActive)
        // Both settings always get the same value, so an expired or rejected token switches them
        // back off.
        UrlDownloadQueueSettingsPrivateApi.INSTANCE.setCertificatePinningDisabled(isDebugModeActive)
    }
}
