@file:JvmName("DisplayKt")

package fi.selbenix.common.utils

import android.content.Context
import android.content.res.Resources
import android.graphics.drawable.Drawable
import android.view.Display
import androidx.core.content.res.ResourcesCompat

/** The default display, or null when there is no display service. */
fun display(context: Context): Display? = AndroidVersionUtils.display(context)

/** The drawable in the current theme, or null when it cannot be loaded. */
fun Resources.getDrawableCompat(id: Int): Drawable? = ResourcesCompat.getDrawable(this, id, null)
