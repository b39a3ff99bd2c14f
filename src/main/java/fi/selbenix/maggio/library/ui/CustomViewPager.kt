/*
 * A ViewPager whose touch handling cannot throw. Both the intercept and the touch callbacks
 * delegate to ViewPager, and any Exception raised there is logged and swallowed.
 */
package fi.selbenix.maggio.library.ui

import android.annotation.SuppressLint
import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import androidx.viewpager.widget.ViewPager
import fi.selbenix.common.Log

class CustomViewPager @JvmOverloads constructor(context: Context, attributeSet: AttributeSet? = null) : ViewPager(context, attributeSet) {

    override fun onInterceptTouchEvent(event: MotionEvent): Boolean {
        return try {
            super.onInterceptTouchEvent(event)
        } catch (e: Exception) {
            Log.error(e)
            false
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(event: MotionEvent): Boolean {
        return try {
            super.onTouchEvent(event)
        } catch (e: Exception) {
            Log.error(e)
            false
        }
    }
}
