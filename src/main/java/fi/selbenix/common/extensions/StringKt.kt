/*
 * String helpers for URL query encoding, blank checks and prefixes. ifNotNullOrBlank comes in two
 * forms: one returns the string or null, and one also runs a block with the string.
 */
@file:JvmName("StringKt")

package fi.selbenix.common.extensions

import android.net.Uri

fun String.encodeUrlQueryAllowed(): String =
    // Characters in this set are left as they are and all others are percent-encoded. For
    // example, "a b#c" becomes "a%20b%23c".
    Uri.encode(this, "!$&\\'()*+,-./0123456789:;=?@ABCDEFGHIJKLMNOPQRSTUVWXYZ_abcdefghijklmnopqrstuvwxyz~")

/**
 * Runs the block only for a non-null, non-blank string. Whitespace-only counts as blank.
 */
fun String?.ifNotNullOrBlank(block: (String) -> Unit): String? {
    val str = ifNotNullOrBlank()
    if (str != null) {
        block(str)
    }
    return str
}

fun String.prefix(i: Int): String {
    // A negative i throws, and an i beyond the length returns the whole string.
    if (i <= length) {
        // For example, "abcdef".prefix(3) is "abc", and prefix(6) also takes this branch and
        // returns the whole string.
        return substring(0, i)
    }
    return this
}

fun String?.ifNotNullOrBlank(): String? {
    if (this == null || isBlank()) {
        return null
    }
    return this
}
