/*
 * Builds a row of equal-width text segments from a list of titles and keeps one index as the
 * selected one. Every change of titles, selection, typeface or colour ends in updateSegments,
 * which restyles all segments from the current state. Settings can therefore be made in any order:
 * a typeface or colour set before setToggleButtons is applied to the segments it creates. Only a
 * tap goes through onSegmentTapped, and only there is the listener called.
 */
package fi.selbenix.maggio.library.ui.view

import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.util.AttributeSet
import android.util.TypedValue
import android.view.Gravity
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import fi.selbenix.maggio.library.standalone.R

/**
 * A segmented control: one segment per title, exactly one of them selected. A tap on another
 * segment selects it and tells the selection listener its index; [setSelected] changes the
 * selection without telling the listener.
 */
class MultiToggle @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    LinearLayout(context, attrs) {

    /**
     * Holds the segments in the same order as the titles, so a segment's position is its selection
     * index.
     */
    private val segments = mutableListOf<TextView>()
    /**
     * -1 means no segment is selected; it is also the value after the titles shrink below the old
     * selection.
     */
    private var selectedIndex = -1
    private var selectionListener: ((Int) -> Unit)? = null
    /**
     * Fills the selected segment, draws every segment's outline, and colours the text of the
     * unselected segments.
     */
    private var indicatorColor = ContextCompat.getColor(context, R.color.m_default_color_accent)
    /**
     * Stays null until setTypeFace is called; while null, each segment keeps the TextView default.
     */
    private var typeface: Typeface? = null
    private var fontSize: Float? = null

    init {
        orientation = HORIZONTAL
    }

    /**
     * Throws away the old segments and builds new ones, so calling it again replaces the titles
     * instead of adding to them. The selection survives when it still fits: with 3 titles and
     * index 2 selected, a new list of 2 titles resets it to -1.
     */
    fun setToggleButtons(titles: List<String>) {
        removeAllViews()
        segments.clear()
        // The 8 dp padding is converted to pixels for this screen's density.
        val padding = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8f, resources.displayMetrics).toInt()
        titles.forEachIndexed { index, title ->
            val segment = TextView(context)
            segment.text = title
            segment.gravity = Gravity.CENTER
            segment.setPadding(padding, padding, padding, padding)
            segment.isClickable = true
            segment.setOnClickListener { onSegmentTapped(index) }
            // Width 0 with weight 1 shares the row's width equally among the segments, whatever
            // the length of their titles.
            addView(segment, LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f))
            segments.add(segment)
        }
        if (selectedIndex >= titles.size) {
            selectedIndex = -1
        }
        updateSegments()
    }

    fun setSelectionListener(listener: (Int) -> Unit) {
        selectionListener = listener
    }

    /**
     * The index is not checked; an index outside the segments simply leaves every segment
     * unselected.
     */
    fun setSelected(index: Int) {
        selectedIndex = index
        updateSegments()
    }

    fun setTypeFace(tf: Typeface, fontSize: Float) {
        typeface = tf
        this.fontSize = fontSize
        updateSegments()
    }

    fun setSelectedIndicatorColor(color: Int) {
        indicatorColor = color
        updateSegments()
    }

    private fun onSegmentTapped(index: Int) {
        // A tap on the segment that is already selected changes nothing and does not call the
        // listener again.
        if (index == selectedIndex) {
            return
        }
        setSelected(index)
        selectionListener?.invoke(index)
    }

    /**
     * Each segment gets a new GradientDrawable, because the selected and unselected segments need
     * different fills. The selected segment is filled with the indicator colour and has white
     * text; the others have a white fill and text in the indicator colour. All of them get an
     * outline in the indicator colour.
     */
    private fun updateSegments() {
        val radius = resources.getDimension(R.dimen.m_button_corner_radius)
        val strokeWidth = resources.getDimensionPixelSize(R.dimen.m_button_stroke_width)
        segments.forEachIndexed { index, segment ->
            val selected = index == selectedIndex
            val background = GradientDrawable()
            background.cornerRadius = radius
            background.setStroke(strokeWidth, indicatorColor)
            background.setColor(if (selected) indicatorColor else Color.WHITE)
            segment.background = background
            segment.setTextColor(if (selected) Color.WHITE else indicatorColor)
            segment.isSelected = selected
            typeface?.let { segment.typeface = it }
            // The font size is taken as sp, so it follows the user's text-size setting.
            fontSize?.let { segment.setTextSize(TypedValue.COMPLEX_UNIT_SP, it) }
        }
    }
}
