/*
 * Inflates its layout straight into itself when it is constructed.
 */
package fi.selbenix.maggio.library.ui.view

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.FrameLayout
import fi.selbenix.maggio.library.standalone.databinding.MScrollIndicatorViewBinding

/**
 * The scroll indicator under the article swiper's top bar (m_news_swiper): it holds the
 * m_scroll_indicator_view bar, a background track and the indicator drawn over it.
 */
class ToolbarScrollIndicator @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    FrameLayout(context, attrs) {

    /**
     * Because attachToParent is true, the layout's views become this FrameLayout's children at
     * once. Callers reach the bar and the track through this public binding.
     */
    val binding: MScrollIndicatorViewBinding =
        MScrollIndicatorViewBinding.inflate(LayoutInflater.from(context), this, true)
}
