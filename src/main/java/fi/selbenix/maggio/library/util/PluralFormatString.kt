/*
 * Picks one of up to three format strings from the count, then formats the count into it.
 */
package fi.selbenix.maggio.library.util

import com.google.gson.annotations.SerializedName

/**
 * A text from the app configuration in plural forms, each a format string for the count, e.g.
 * {"zero": "No free articles left", "one": "%d free article left", "other": "%d free articles left"}.
 * A missing form falls back to "other".
 */
class PluralFormatString(
    @SerializedName("zero") private val zero: String? = null,
    @SerializedName("one") private val one: String? = null,
    @SerializedName("other") private val other: String? = null,
) {
    /**
     * Zero and one use their own forms only when they are present. Any other count, or a missing
     * form, falls back through other, then one, then zero. Example: with only "one" set, format(5)
     * formats "one" with 5. With all three null, the result is "". The pattern goes through
     * String.format in the default locale.
     */
    fun format(count: Int): String {
        val pattern = when {
            count == 0 && zero != null -> zero
            count == 1 && one != null -> one
            else -> other ?: one ?: zero ?: return ""
        }
        return String.format(pattern, count)
    }
}
