/*
 * Stacks the given latest-issue view above the given separator in a vertical layout that fills the
 * parent's width and wraps its height.
 */
package fi.selbenix.maggio.library.ui.view

import android.annotation.SuppressLint
import android.content.Context
import android.view.View
import android.widget.LinearLayout

/**
 * The first row of a product's issue grid: the latest-issue card and, under it, the separator that
 * titles the previous issues.
 */
@SuppressLint("ViewConstructor")
class LatestIssueViewContainer(context: Context, val latestIssueView: LatestIssueView, separator: View) : LinearLayout(context) {
    init {
        orientation = VERTICAL
        // Set on the container itself, so a parent that adds it without its own params uses these.
        layoutParams = LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT)
        addView(latestIssueView, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))
        addView(separator, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))
    }
}
