/*
 * Lets a parent layout take over short taps from its children. The time of each down event is
 * recorded, and an up event within three times the system tap timeout goes to tapHandler, whose
 * answer decides whether the layout intercepts the gesture.
 */
package fi.selbenix.maggio.library.news

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.ViewConfiguration
import android.widget.FrameLayout

class TouchInterceptorFrameLayout @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : FrameLayout(context, attrs, defStyleAttr) {
    var tapHandler: ((MotionEvent) -> Boolean)? = null
    private var startClickTime: Long = 0

    override fun onInterceptTouchEvent(event: MotionEvent?): Boolean {
        return if (event?.action == MotionEvent.ACTION_DOWN) {
            startClickTime = System.currentTimeMillis()
            super.onInterceptTouchEvent(event)

        } else if (event?.action == MotionEvent.ACTION_UP &&
            (System.currentTimeMillis() - startClickTime) < (ViewConfiguration.getTapTimeout() * 3)) {
            // With no handler this returns false, so the children keep the event.
            tapHandler?.invoke(event) ?: false

        } else {
            super.onInterceptTouchEvent(event)
        }
    }
}
