/*
 * Masks the night bits of uiMode; only UI_MODE_NIGHT_YES gives DARK, so both NO and UNDEFINED give
 * LIGHT.
 */
package fi.selbenix.maggio.library.n3k

import android.content.Context
import android.content.res.Configuration

/** DARK when the context's configuration is in night mode. */
fun colorMode(context: Context): ColorMode =
    if ((context.resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES) {
        ColorMode.DARK
    } else {
        ColorMode.LIGHT
    }
