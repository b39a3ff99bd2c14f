/*
 * Converts configuration colour strings to "#"-prefixed form, moving an eight-digit value's
 * trailing alpha pair to the front, and reads such a string from a Gson object by key.
 */
@file:JvmName("ColorGroupKt")

package fi.selbenix.common.appconfig

import com.google.gson.JsonObject

import fi.selbenix.common.Log

/**
 * Adds '#' to a six-digit hex string, or to an eight-digit one after moving its last two
 * characters to the front. For example, "11223344" becomes "#44112233". Any other length,
 * including one that already starts with '#', logs a warning and gives "#000000".
 */
fun String.getColorString(): String {
    val length = length
    return if (length == 6) {
        "#$this"
    } else if (length == 8) {
        // Moves the last two characters (alpha) to the front
        "#" + subSequence(length - 2, length) + subSequence(0, length - 2)
    } else {
        Log.warn("color not supported = $this")
        "#000000"
    }
}

/**
 * A JSON object, array or null under the key also makes asString throw.
 */
fun getColorString(key: String, jsonObject: JsonObject): String =
    // A missing key makes get() return null, which throws here.
    jsonObject.get(key).asString.getColorString()
