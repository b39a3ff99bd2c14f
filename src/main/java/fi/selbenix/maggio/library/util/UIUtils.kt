/*
 * View helpers for app bar scroll flags, measuring wrapped text height, scrolling lists back to
 * the top, and tinting the status bar from the user's configuration with icon contrast chosen by
 * brightness. The functions are independent and share no state.
 */
@file:JvmName("UIUtils")

package fi.selbenix.maggio.library.util

import android.graphics.Paint
import android.graphics.Typeface
import android.os.Build
import android.text.TextPaint
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.WindowInsetsController
import androidx.recyclerview.widget.LinearSmoothScroller
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.appbar.AppBarLayout
import fi.selbenix.common.utils.ColorUtils
import fi.selbenix.maggio.library.UserProfile

/**
 * Makes the given view group hide on scroll (or not) when its layout params allow it
 */
fun enableHideBarOnScroll(viewGroup: ViewGroup?, scrollable: Boolean, scrollUpEnable: Boolean = false) {
    ((viewGroup?.layoutParams as? AppBarLayout.LayoutParams)?.apply {
        // With both flags true the result is SCROLL | ENTER_ALWAYS | SNAP; the params are assigned
        // back so the new flags take effect, and views not inside an AppBarLayout are left
        // untouched.
        scrollFlags = if (scrollable) {
            var extraFlags = 0
            if (scrollUpEnable) {
                extraFlags = AppBarLayout.LayoutParams.SCROLL_FLAG_SNAP
            }
            AppBarLayout.LayoutParams.SCROLL_FLAG_SCROLL or AppBarLayout.LayoutParams.SCROLL_FLAG_ENTER_ALWAYS or extraFlags
        } else {
            AppBarLayout.LayoutParams.SCROLL_FLAG_NO_SCROLL
        }
    })?.let {
        viewGroup.layoutParams = it
    }
}

fun getTextHeight(text: String, width: Int, textSize: Float, typeface: Typeface?): Int {
    val paint = TextPaint(Paint.ANTI_ALIAS_FLAG or Paint.SUBPIXEL_TEXT_FLAG).apply {
        this.textSize = textSize
        this.typeface = typeface
    }

    val textLength = text.length
    var lines = 0
    var pos = 0
    // Counts lines by breaking the text at the width character by character; e.g. 25 characters
    // with 10 fitting per line break as 10, 10, 5, giving 3 lines, and a font spacing of 18.4
    // yields ceil(55.2) = 56 pixels.
    while (pos < textLength) {
        val breakSize = paint.breakText(text, pos, textLength, true, width.toFloat(), null)
        pos += breakSize
        lines++
        if (breakSize == 0) {
            break
        }
    }
    return Math.ceil((lines * paint.fontSpacing).toDouble()).toInt()
}

fun scrollRecyclerViewToTop(recyclerView: RecyclerView?) {
    if (recyclerView == null) {
        return
    }
    val pos = recyclerView.getChildLayoutPosition(recyclerView.getChildAt(0))
    // Jumps near the top first so the smooth scroll covers a short distance: with 8 children and
    // the first visible item at position 100, it jumps to 24, then animates to 0.
    val maxPos = recyclerView.childCount * 3
    if (pos > maxPos) {
        recyclerView.scrollToPosition(maxPos)
    }

    val smoothScroller = object : LinearSmoothScroller(recyclerView.context) {
        override fun getVerticalSnapPreference(): Int = SNAP_TO_START
    }
    smoothScroller.targetPosition = 0
    recyclerView.layoutManager?.startSmoothScroll(smoothScroller)
}

fun scrollRecyclerViewToTopWithCollapsibleSections(recyclerView: RecyclerView?) {
    if (recyclerView == null) {
        return
    }
    val pos = recyclerView.getChildLayoutPosition(recyclerView.getChildAt(0))
    val maxPos = recyclerView.childCount * 3
    if (pos > maxPos) {
        recyclerView.scrollToPosition(maxPos)
    }
    // Scrolls up by a fixed pixel distance instead of targeting position 0.
    recyclerView.smoothScrollBy(0, -10000)
}

fun setStatusBarColorFromAppconfig(window: Window, userProfile: UserProfile) {
    val statusBarColor = (userProfile.appConfig?.topBarConfig?.backgroundColor
            ?: userProfile.uiConfiguration.colorsConfiguration.colorTabBarBackground
            ?: userProfile.uiConfiguration.colorsConfiguration.colorPrimaryDark)
            .colorForCurrentTheme(window.context)
    window.statusBarColor = statusBarColor
    val brightness = ColorUtils.perceivedBrightness(statusBarColor)
    // Above 0.8 brightness the status bar icons are made dark for contrast; below API level M only
    // the color is set.
    val lightNavBar = brightness > 0.8

    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
        window.decorView.windowInsetsController?.setSystemBarsAppearance(
            if (lightNavBar) {
                WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS
            } else 0,
            WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS
        )
    } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
        window.decorView.systemUiVisibility = if (lightNavBar) View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR else 0
    }
}
