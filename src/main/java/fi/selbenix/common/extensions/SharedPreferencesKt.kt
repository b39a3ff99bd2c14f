/*
 * Both helpers open one editor and let the block record its changes on it. They then finish with a
 * single write, so all of the block's edits land together.
 */
@file:JvmName("SharedPreferencesKt")

package fi.selbenix.common.extensions

import android.annotation.SuppressLint
import android.content.SharedPreferences

/**
 * All edits made in the block go into one editor, and apply writes them asynchronously.
 */
fun SharedPreferences.editAndApply(editBlock: SharedPreferences.Editor.() -> Unit) {
    val edit = edit()
    // Nothing is written until apply or commit runs below.
    edit.editBlock()
    edit.apply()
}

/**
 * commit writes synchronously on the calling thread, which lint flags.
 */
@SuppressLint("ApplySharedPref")
fun SharedPreferences.editAndCommit(editBlock: SharedPreferences.Editor.() -> Unit) {
    val edit = edit()
    edit.editBlock()
    edit.commit()
}
