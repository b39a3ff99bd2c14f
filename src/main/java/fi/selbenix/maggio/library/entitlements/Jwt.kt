/*
 * Parses the token's middle segment once, at construction, and serves the claims from it; every
 * getter falls back to null or an empty list when the token could not be read.
 */
package fi.selbenix.maggio.library.entitlements

import android.util.Base64
import org.json.JSONObject

/**
 * Reads the claims of the entitlements token. The signature is not checked here: the token comes
 * from the entitlements server, and the servers that it is sent to check it.
 */
class Jwt(val jwt: String) {
    private val claims: JSONObject? = runCatching {
        // A token without a dot throws here, and runCatching turns that, bad Base64 or bad JSON
        // into null claims.
        val payload = jwt.split('.')[1]
        JSONObject(String(Base64.decode(payload, Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP), Charsets.UTF_8))
    }.getOrNull()

    /**
     * The "sub" claim; null in a token without one or one that cannot be read.
     */
    val sub: String?
        get() = claims?.takeIf { it.has("sub") }?.optString("sub")

    /**
     * The "entitlements" claim, a list of strings; empty when it is missing.
     */
    val entitlements: List<String>
        get() {
            val array = claims?.optJSONArray("entitlements") ?: return emptyList()
            return (0 until array.length()).map { array.optString(it) }
        }
}
