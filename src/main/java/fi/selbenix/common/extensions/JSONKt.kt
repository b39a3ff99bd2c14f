/*
 * Null-or-value reading and list conversion for org.json types.
 */
@file:JvmName("JSONKt")

package fi.selbenix.common.extensions

import org.json.JSONArray
import org.json.JSONObject

fun JSONObject.nonEmptyString(key: String): String? {
    // A missing key is read as "", so missing and blank values both give null.
    val optString = optString(key, "")
    if (optString.isBlank()) {
        return null
    }
    return optString
}

inline fun <reified T> JSONArray.toList(): List<T> {
    val arrayList = ArrayList<T>()
    for (i in 0 until length()) {
        // T is reified, so the cast is checked: an element of another type, JSONObject.NULL
        // included, throws ClassCastException.
        arrayList.add(get(i) as T)
    }
    return arrayList
}
