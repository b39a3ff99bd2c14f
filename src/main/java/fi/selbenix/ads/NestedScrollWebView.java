/*
 * Feeds the WebView's vertical touch drags into the nested-scrolling protocol, so a scrolling
 * parent and the page share each drag. A down resets the offset and starts a vertical touch-type
 * nested scroll. Each move first offers the drag to the parent, then lets the WebView scroll by a
 * shifted copy of the event, then reports the page's scroll and the rest back to the parent. Any
 * other action ends the nested scroll, and every NestedScrollingChild2 method delegates to one
 * helper that holds the nested-scrolling state.
 */
package fi.selbenix.ads;

import android.content.Context;
import android.view.MotionEvent;
import android.webkit.WebView;

import androidx.core.view.NestedScrollingChild2;
import androidx.core.view.NestedScrollingChildHelper;
import androidx.core.view.ViewCompat;

/**
 * A WebView that takes part in nested scrolling, so that a parent such as a CoordinatorLayout
 * scrolls along with the page's vertical drags.
 */
public class NestedScrollWebView extends WebView implements NestedScrollingChild2 {
    private final NestedScrollingChildHelper mChildHelper = new NestedScrollingChildHelper(this);
    /**
     * Receives the parent's consumed x and y from the pre-scroll; only the y at index 1 is read.
     */
    private final int[] mScrollConsumed = new int[2];
    /**
     * Receives how far this view moved in the window during a dispatch; index 1 is the vertical
     * shift.
     */
    private final int[] mScrollOffset = new int[2];
    /**
     * The previous event's y, adjusted for the view's own shifts, from which each move's drag
     * distance is measured.
     */
    private int mLastY;
    /**
     * The sum of the view's vertical shifts since the last down, added to every copied event.
     */
    private int mNestedOffsetY;

    public NestedScrollWebView(Context context) {
        super(context);
        setNestedScrollingEnabled(true);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The WebView gets this copy, shifted by the view's movement, so its own drag tracking
        // stays steady; the raw y is still read from the original event.
        MotionEvent trackedEvent = MotionEvent.obtain(event);
        int action = event.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN) {
            mNestedOffsetY = 0;
        }
        trackedEvent.offsetLocation(0, mNestedOffsetY);
        int eventY = (int) event.getY();
        boolean handled;
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                handled = super.onTouchEvent(event);
                mLastY = eventY;
                startNestedScroll(ViewCompat.SCROLL_AXIS_VERTICAL, ViewCompat.TYPE_TOUCH);
                break;
            case MotionEvent.ACTION_MOVE:
                // Positive when the finger moves up: a y going from 500 to 480 gives 20.
                int deltaY = mLastY - eventY;
                // The parent takes its share of the drag first; the page scrolls by the rest.
                if (dispatchNestedPreScroll(0, deltaY, mScrollConsumed, mScrollOffset, ViewCompat.TYPE_TOUCH)) {
                    // For example, a drag of 20 with 12 taken by the parent leaves 8 for the page.
                    deltaY -= mScrollConsumed[1];
                    trackedEvent.offsetLocation(0, mScrollOffset[1]);
                    mNestedOffsetY += mScrollOffset[1];
                }
                // Taking out the view's shift keeps a view that is carried along under a still
                // finger from reading as a new drag on the next move.
                mLastY = eventY - mScrollOffset[1];
                int oldScrollY = getScrollY();
                handled = super.onTouchEvent(trackedEvent);
                // How far the WebView really scrolled: a scrollY going from 100 to 106 gives 6.
                int scrolledDeltaY = getScrollY() - oldScrollY;
                // The page's 6 is reported as consumed and the remaining 8 − 6 = 2 as unconsumed,
                // so the parent can take what the page could not.
                if (dispatchNestedScroll(0, scrolledDeltaY, 0, deltaY - scrolledDeltaY, mScrollOffset, ViewCompat.TYPE_TOUCH)) {
                    mLastY -= mScrollOffset[1];
                    mNestedOffsetY += mScrollOffset[1];
                }
                break;
            default:
                handled = super.onTouchEvent(event);
                // Up and cancel end the touch-type nested scroll after the WebView has the event,
                // and so does every other action, such as a second pointer going down.
                stopNestedScroll(ViewCompat.TYPE_TOUCH);
                break;
        }
        // The obtained copy is recycled on every path, and the original event is never changed.
        trackedEvent.recycle();
        return handled;
    }

    @Override
    public void setNestedScrollingEnabled(boolean enabled) {
        mChildHelper.setNestedScrollingEnabled(enabled);
    }

    @Override
    public boolean isNestedScrollingEnabled() {
        return mChildHelper.isNestedScrollingEnabled();
    }

    @Override
    public boolean startNestedScroll(int axes) {
        return mChildHelper.startNestedScroll(axes);
    }

    @Override
    public boolean startNestedScroll(int axes, int type) {
        return mChildHelper.startNestedScroll(axes, type);
    }

    @Override
    public void stopNestedScroll() {
        mChildHelper.stopNestedScroll();
    }

    @Override
    public void stopNestedScroll(int type) {
        mChildHelper.stopNestedScroll(type);
    }

    @Override
    public boolean hasNestedScrollingParent() {
        return mChildHelper.hasNestedScrollingParent();
    }

    @Override
    public boolean hasNestedScrollingParent(int type) {
        return mChildHelper.hasNestedScrollingParent(type);
    }

    @Override
    public boolean dispatchNestedScroll(int dxConsumed, int dyConsumed, int dxUnconsumed, int dyUnconsumed, int[] offsetInWindow) {
        return mChildHelper.dispatchNestedScroll(dxConsumed, dyConsumed, dxUnconsumed, dyUnconsumed, offsetInWindow);
    }

    @Override
    public boolean dispatchNestedScroll(int dxConsumed, int dyConsumed, int dxUnconsumed, int dyUnconsumed, int[] offsetInWindow, int type) {
        return mChildHelper.dispatchNestedScroll(dxConsumed, dyConsumed, dxUnconsumed, dyUnconsumed, offsetInWindow, type);
    }

    @Override
    public boolean dispatchNestedPreScroll(int dx, int dy, int[] consumed, int[] offsetInWindow) {
        return mChildHelper.dispatchNestedPreScroll(dx, dy, consumed, offsetInWindow);
    }

    @Override
    public boolean dispatchNestedPreScroll(int dx, int dy, int[] consumed, int[] offsetInWindow, int type) {
        return mChildHelper.dispatchNestedPreScroll(dx, dy, consumed, offsetInWindow, type);
    }

    @Override
    public boolean dispatchNestedFling(float velocityX, float velocityY, boolean consumed) {
        return mChildHelper.dispatchNestedFling(velocityX, velocityY, consumed);
    }

    @Override
    public boolean dispatchNestedPreFling(float velocityX, float velocityY) {
        return mChildHelper.dispatchNestedPreFling(velocityX, velocityY);
    }
}
