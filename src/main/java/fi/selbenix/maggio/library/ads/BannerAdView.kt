/*
 * Wraps an ad container's view in a full-width frame that goes into a feed cell. The section's
 * banner provider calls onAdLoaded when the container's load or preload finishes. isLoaded then
 * decides whether later showings load again or count an impression. setHeightChangeListener keeps
 * at most one layout listener attached. dispose detaches that listener and the views before
 * releasing the container.
 */
package fi.selbenix.maggio.library.ads

import android.annotation.SuppressLint
import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import fi.selbenix.common.AdViewContainer

/**
 * The feed cell's banner: a frame that holds the ad's view once the ad has loaded. It takes the
 * ad's height, so the feed learns the real height through the height change listener.
 */
@SuppressLint("ViewConstructor")
class BannerAdView(context: Context, val adViewContainer: AdViewContainer) : FrameLayout(context) {
    var isLoaded = false
        private set
    private var heightChangeListener: OnLayoutChangeListener? = null

    init {
        // Full width, with the height taken from the content; the measure override below lets that
        // content be as tall as it needs.
        layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
    }

    /**
     * The ad decides the height, not the cell around it: the feed sizes the cell from this
     * height, so a cell still sized for an earlier height does not cut it.
     */
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // UNSPECIFIED lets the children measure to their own height. For example, a 250 px ad in a
        // cell last sized at 50 px measures 250, not 50.
        super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED))
    }

    /** Replaces the earlier listener; null removes it. */
    fun setHeightChangeListener(listener: OnLayoutChangeListener?) {
        // The old listener is removed first, so no listener is attached twice or left behind.
        heightChangeListener?.let { removeOnLayoutChangeListener(it) }
        heightChangeListener = listener
        listener?.let { addOnLayoutChangeListener(it) }
    }

    /** Shows the ad's view, once, after the container has called back. */
    fun onAdLoaded() {
        // With no view yet, isLoaded stays false, so the next time the cell is shown it loads
        // again.
        val adView: View = adViewContainer.getView() ?: return
        isLoaded = true
        // Repeated callbacks, such as preload and then load, must not add the same view twice.
        if (adView.parent === this) {
            return
        }
        (adView.parent as? ViewGroup)?.removeView(adView)
        addView(adView)
    }

    fun dispose() {
        setHeightChangeListener(null)
        removeAllViews()
        adViewContainer.dispose()
        isLoaded = false
    }
}
