/*
 * Masking keeps only uiMode's night bits, so the UI-type bits stored in the same int, e.g. car or
 * television, don't affect the comparison.
 */
@file:JvmName("DarkModeKt")

package fi.selbenix.common.utils

import android.content.Context
import android.content.res.Configuration

/**
 * @return Result of (context.resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES
 */
fun Context.isDarkModeEnabled(): Boolean {
    // Missing resources or configuration count as not dark.
    val uiMode = resources?.configuration?.let { it.uiMode and Configuration.UI_MODE_NIGHT_MASK }
    return uiMode == Configuration.UI_MODE_NIGHT_YES
}
