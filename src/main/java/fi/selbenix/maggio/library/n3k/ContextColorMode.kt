package fi.selbenix.maggio.library.n3k

import android.content.Context

/** The extension form of colorMode(context), in its own file: both have one JVM signature. */
fun Context.colorMode(): ColorMode = colorMode(this)
