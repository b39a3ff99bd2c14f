/*
 * Puts one transparent text view over each active box of a crossword and routes focus, typing and
 * deleting through this controller. Rects come from the puzzle model in points and are turned into
 * pixels with the screen density. Box positions are stored relative to the puzzle's own rect. The
 * view model holds each box's letter, focus and colour. Every change to a letter is saved through
 * PuzzleStore. didAppear loads the saved fill back into the views. layoutView must run for the
 * boxes to get their size and position, because the FrameLayout's children are placed by hand.
 */
package fi.selbenix.maggio.reader.crosswords

import android.content.Context
import android.graphics.Color
import android.graphics.Rect
import android.text.Editable
import android.text.InputFilter
import android.text.InputType
import android.text.TextWatcher
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout

/**
 * One crossword on a page: a text box over each box of the grid that takes a letter. Typing a
 * letter fills the focused box and moves on along the word; deleting in an empty box moves back;
 * tab, or tapping the focused box again, turns the word's direction. The fill is stored after each
 * change and restored when the puzzle appears.
 */
class PuzzleController(
    context: Context,
    private val puzzleModel: CrosswordsModel,
    private val screenDensity: Float,
    private val puzzleStore: PuzzleStore,
) : PuzzleBoxTextView.PuzzleBoxTextViewListener {

    interface PuzzleControllerListener {
        fun onFocusReceived(controller: PuzzleController)
        fun userDidEnterFirstCharacter(controller: PuzzleController)
    }

    private var listener: PuzzleControllerListener? = null
    private val viewModel: PuzzleViewModel
    /**
     * Keyed by the box's index in puzzleModel.boxes. Inactive boxes have no entry, so a lookup for
     * one gives null and focus or text calls for it do nothing.
     */
    private val boxViews = HashMap<Int, PuzzleBoxTextView>()
    /**
     * The direction of the current word; the highlight and the moves to the next and previous box
     * follow it.
     */
    private var orientation = CrosswordsOrientation.HORIZONTAL
    /**
     * Null while no box has focus; goBack and the highlight then do nothing.
     */
    private var focusedIdx: Int? = null
    /** Set while the views are filled from the view model, so no edit is reported back. */
    private var updatingViews = false

    /**
     * Box views are added to this frame as they are created in init.
     */
    val view: ViewGroup = FrameLayout(context)

    init {
        // Box rects are taken relative to the puzzle's top-left corner. Example: puzzle left 100
        // pt, box left 120 pt, density 2 gives a left of px(20) = 40.
        val origin = puzzleModel.rect()
        viewModel = PuzzleViewModel(
            puzzleModel.boxes.mapIndexedNotNull { idx, box ->
                if (!box.active) return@mapIndexedNotNull null
                val rect = box.rect()
                PuzzleBoxViewModel(
                    idx, box.id,
                    Rect(
                        px(rect.left - origin.left), px(rect.top - origin.top),
                        px(rect.right - origin.left), px(rect.bottom - origin.top),
                    ),
                    Color.TRANSPARENT, false, "",
                )
            },
        )
        // Views are created only for the active boxes that made it into the view model.
        viewModel.boxes.forEach { box -> boxViews[box.idx] = createBoxView(context, box) }
    }

    private fun px(points: Float): Int = Math.round(points * screenDensity)

    private fun createBoxView(context: Context, box: PuzzleBoxViewModel): PuzzleBoxTextView =
        PuzzleBoxTextView(context, this).apply {
            setPadding(0, 0, 0, 0)
            gravity = Gravity.CENTER
            setBackgroundColor(Color.TRANSPARENT)
            setTextColor(Color.BLACK)
            // The letter's height is 70% of the box's pixel height.
            setTextSize(TypedValue.COMPLEX_UNIT_PX, box.rect.height() * 0.7f)
            isSingleLine = true
            inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS or InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS
            filters = arrayOf(InputFilter.AllCaps())
            // Gaining focus, from a tap or from focusBox, is what selects a box.
            setOnFocusChangeListener { _, hasFocus -> if (hasFocus) boxFocused(box.idx) }
            // The first tap only focuses a box; a tap on the box that already has focus turns the
            // direction.
            setOnClickListener { if (focusedIdx == box.idx) switchOrientation() }
            addTextChangedListener(object : TextWatcher {
                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
                override fun afterTextChanged(s: Editable) {
                    // Text set by setBoxText is skipped, so refilling the views never saves again
                    // or moves the focus.
                    if (!updatingViews) textEntered(box, s.toString())
                }
            })
            view.addView(this)
        }

    fun setListener(listener: PuzzleControllerListener?) {
        this.listener = listener
    }

    /**
     * Restores the stored fill.
     */
    fun didAppear() {
        // The views are refilled when the store calls back, not on return.
        puzzleStore.loadState(viewModel) { updateViews() }
    }

    fun clearFocus() {
        focusedIdx = null
        boxViews.values.forEach { it.clearFocus() }
        updateHighlight()
    }

    /**
     * Places the crossword over its bounds on the page and each box over its own.
     */
    fun layoutView() {
        val rect = puzzleModel.rect()
        val left = px(rect.left)
        val top = px(rect.top)
        val width = px(rect.right) - left
        val height = px(rect.bottom) - top
        // The frame is measured exactly to the puzzle's pixel size and then laid out; without both
        // steps a hand-placed view has no size.
        view.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY))
        view.layout(left, top, left + width, top + height)
        viewModel.boxes.forEach { box ->
            val boxView = boxViews[box.idx] ?: return@forEach
            boxView.measure(
                View.MeasureSpec.makeMeasureSpec(box.rect.width(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(box.rect.height(), View.MeasureSpec.EXACTLY),
            )
            boxView.layout(box.rect.left, box.rect.top, box.rect.right, box.rect.bottom)
        }
    }

    /**
     * The fill as it stands: box id to letter.
     */
    fun fillState(): Map<String, String> = viewModel.fillState()

    private fun boxFocused(idx: Int) {
        if (focusedIdx != idx) {
            focusedIdx = idx
            // A box that has no neighbour along the current direction belongs to a word in the
            // other one.
            val box = puzzleModel.boxes[idx]
            // Tested against the puzzle model, not the view model, so inactive neighbours count
            // too.
            if (box.nextNeighbor(orientation) == null && box.prevNeighbor(orientation) == null) {
                orientation = otherOrientation()
            }
            // The listener hears only of a move to a new box; a repeated focus of the same box
            // just refreshes the highlight.
            listener?.onFocusReceived(this)
        }
        // Runs on every focus, so a direction changed above is shown at once.
        updateHighlight()
    }

    private fun textEntered(box: PuzzleBoxViewModel, text: String) {
        // A new letter typed after the old one replaces it.
        val letter = text.takeLast(1)
        // Read before the letter is stored, so the first-letter callback fires only when the grid
        // goes from empty to having a letter.
        val wasEmpty = viewModel.isEmpty
        box.char = letter
        if (text.length > 1) {
            // Rewrites the view with the single letter while the watcher is muted.
            setBoxText(box.idx, letter)
        }
        // Saved after every change, cleared letters included.
        puzzleStore.saveState(viewModel)
        if (wasEmpty && letter.isNotEmpty()) {
            listener?.userDidEnterFirstCharacter(this)
        }
        if (letter.isNotEmpty()) {
            // After a letter, focus moves to the next box of the word; at the end of the word it
            // stays.
            puzzleModel.boxes[box.idx].nextNeighbor(orientation)?.let { focusBox(it) }
        }
    }

    override fun goBack() {
        // Without a focused box, or without a previous box in the direction, there is nothing to
        // do.
        val idx = focusedIdx ?: return
        val previous = puzzleModel.boxes[idx].prevNeighbor(orientation) ?: return
        val previousBox = viewModel.box(previous) ?: return
        // Focus moves first, so the box cleared next is the one the user now types into.
        focusBox(previous)
        previousBox.char = ""
        // Cleared through setBoxText, so the text watcher doesn't run textEntered for it.
        setBoxText(previous, "")
        puzzleStore.saveState(viewModel)
    }

    override fun switchOrientation() {
        orientation = otherOrientation()
        // The word tint is recomputed for the new direction; the focus stays where it was.
        updateHighlight()
    }

    private fun otherOrientation() =
        if (orientation == CrosswordsOrientation.HORIZONTAL) CrosswordsOrientation.VERTICAL else CrosswordsOrientation.HORIZONTAL

    private fun focusBox(idx: Int) {
        // A box without a view, such as an inactive one, can't take focus, and nothing happens.
        boxViews[idx]?.requestFocus()
    }

    private fun setBoxText(idx: Int, text: String) {
        val boxView = boxViews[idx] ?: return
        updatingViews = true
        boxView.setText(text)
        // The cursor goes to the end, so the next letter typed lands after the current one, where
        // textEntered picks it up with takeLast.
        boxView.setSelection(boxView.length())
        // The flag is reset only after setText and setSelection have both run.
        updatingViews = false
    }

    private fun updateViews() {
        viewModel.boxes.forEach { setBoxText(it.idx, it.char) }
    }

    /**
     * The focused box and the rest of its word are tinted; every other box is clear.
     */
    private fun updateHighlight() {
        val idx = focusedIdx
        // The word is a set of box ids, so it is matched against box.id below, not the index. With
        // no focus the set is empty and every box is cleared.
        val word = if (idx != null) puzzleModel.wordForBox(idx, orientation).toSet() else emptySet()
        viewModel.boxes.forEach { box ->
            box.hasFocus = box.idx == idx
            box.backgroundColor = when {
                box.hasFocus -> FOCUSED_BOX_COLOR
                box.id in word -> WORD_COLOR
                else -> Color.TRANSPARENT
            }
            // The colour is stored in the view model and set on the view in the same step.
            boxViews[box.idx]?.setBackgroundColor(box.backgroundColor)
        }
    }

    private companion object {
        val FOCUSED_BOX_COLOR = Color.argb(0x99, 0xFF, 0xC1, 0x07)
        val WORD_COLOR = Color.argb(0x55, 0x1E, 0x88, 0xE5)
    }
}
