/*
 * Stores Dates in SharedPreferences as milliseconds under a long key; Java callers reach these
 * through SharedPreferencesKt.
 */
@file:JvmName("SharedPreferencesKt")

package fi.selbenix.common

import android.content.SharedPreferences

import java.util.Date

fun SharedPreferences.getDate(key: String): Date? {
    // A missing key reads as 0, so a stored time of 0 or earlier also comes back as null.
    val time = getLong(key, 0L)
    return if (time > 0L) Date(time) else null
}

/**
 * Returns the editor so calls can chain; nothing is saved until apply or commit.
 */
fun SharedPreferences.Editor.putDate(key: String, date: Date): SharedPreferences.Editor =
    putLong(key, date.time)
