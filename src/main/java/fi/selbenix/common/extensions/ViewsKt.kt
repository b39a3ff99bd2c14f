/*
 * Tint setters for views. Each turns a color int, or a color resource read through the view's
 * context, into a single-color ColorStateList; null clears the tint.
 */
@file:JvmName("ViewsKt")

package fi.selbenix.common.extensions

import android.content.res.ColorStateList
import android.widget.ImageView
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.core.widget.TextViewCompat

/**
 * num is a color value. Null removes the tint.
 */
fun TextView.setDrawableTintColorFromInt(num: Int?) {
    // valueOf gives one color for every view state.
    TextViewCompat.setCompoundDrawableTintList(this, num?.let { ColorStateList.valueOf(it) })
}

/**
 * num is a color value, not a resource id. Null clears the tint.
 */
fun ImageView.setTintColorFromInt(num: Int?) {
    imageTintList = num?.let { ColorStateList.valueOf(it) }
}

/**
 * num is a color resource id, resolved through the view's context. Null clears the tint.
 */
fun ImageView.setTintColorFromResource(num: Int?) {
    // An id that names no color resource makes ContextCompat.getColor throw
    // Resources.NotFoundException.
    imageTintList = num?.let { ColorStateList.valueOf(ContextCompat.getColor(context, it)) }
}
