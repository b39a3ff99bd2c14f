package fi.selbenix.maggio.library.news

import android.content.Context
import android.widget.FrameLayout

/**
 * The plain container of the news layout; News3000ViewPool pools this type only, so other
 * FrameLayouts of a cell never come back into its pool.
 */
class PlainFrameLayout(context: Context) : FrameLayout(context)
