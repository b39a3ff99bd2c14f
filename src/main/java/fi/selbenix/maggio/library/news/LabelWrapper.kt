/*
 * A FrameLayout whose single TextView child is created and added during construction.
 */
package fi.selbenix.maggio.library.news

import android.content.Context
import android.widget.FrameLayout
import android.widget.TextView

/**
 * A text item of the news layout: the wrapper takes the item's frame and background, the label
 * inside it is framed within the text padding.
 */
class LabelWrapper(context: Context) : FrameLayout(context) {
    val label: TextView = TextView(context)

    init {
        addView(label)
    }
}
