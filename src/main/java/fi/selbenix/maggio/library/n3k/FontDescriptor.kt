/*
 * Holds an Android typeface together with the size to draw it at.
 */
package fi.selbenix.maggio.library.n3k

import android.graphics.Typeface

data class FontDescriptor(
    val typeface: Typeface,
    val size: Double
)
