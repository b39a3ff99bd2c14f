/*
 * A view group that leaves each layout pass to the size callback and each touch-down on itself to
 * the focus callback.
 */
package fi.selbenix.maggio.reader.crosswords

import android.annotation.SuppressLint
import android.content.Context
import android.view.MotionEvent
import android.view.ViewGroup

/**
 * Holds the crossword views of one page, laid over the page in the page's own coordinates (points
 * times the screen density). Each layout pass asks the puzzles to lay themselves out again, and a
 * touch on the page outside the boxes takes the focus away from them.
 */
@SuppressLint("ViewConstructor")
class PuzzlesViewContainer(
    context: Context,
    private val didUpdateSizeCallback: () -> Unit,
    private val didReceiveFocusCallback: () -> Unit,
) : ViewGroup(context) {

    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        didUpdateSizeCallback()
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        if (event.action == MotionEvent.ACTION_DOWN) {
            didReceiveFocusCallback()
        }
        // Returning false turns down the gesture, so only its down event reaches this view and the
        // touch goes on to the views beneath it.
        return false
    }
}
