/*
 * Shows a group title above a grid of tiles, one per editorial pick, each with its headline and
 * image, and passes the tapped pick to clickItemListener. onFinishInflate looks up the title and
 * grid, so setEditorialPickGroup must come after inflation to have any effect; it fills the grid,
 * and onMeasure reshapes it for the width actually offered.
 */
package fi.selbenix.maggio.library.ui.view

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.gridlayout.widget.GridLayout
import fi.selbenix.common.Helpers
import fi.selbenix.maggio.library.editorialpicks.EditorialPick
import fi.selbenix.maggio.library.editorialpicks.EditorialPicksGroup
import fi.selbenix.maggio.library.standalone.R
import fi.selbenix.maggio.library.ui.loadImageWithPlaceholders
import kotlin.math.ceil
import kotlin.math.max

public class EditorialPicksGroupView
@JvmOverloads
constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) : LinearLayout(context, attrs, defStyleAttr) {

    private var gridLayout: GridLayout? = null
    private var titleView: TextView? = null

    // Read when a tile is clicked, so it can be set or changed after the tiles are built.
    public var clickItemListener: ((EditorialPick) -> Unit)? = null

    // One column per started 320dp of width, at least two columns
    @Suppress("MagicNumber")
    private fun calculateColumnsAndRows(containerWidth: Int, viewCount: Int) {
        // For example, 700dp gives ceil(2.19) = 3 columns, while 500dp gives 2.
        val columns = max(2, ceil(Helpers.convertPixelsToDp(context, containerWidth) / 320f).toInt())
        // Seven picks over three columns need ceil(7/3) = 3 rows; no picks give 0 rows.
        val rows = ceil(viewCount.toFloat() / columns).toInt()
        gridLayout?.columnCount = columns
        gridLayout?.rowCount = rows
    }

    override fun onFinishInflate() {
        super.onFinishInflate()

        titleView = findViewById(R.id.m_group_separator_text)
        gridLayout = findViewById(R.id.m_editorial_picks_group_grid)
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val viewCount = gridLayout?.childCount ?: 0
        // Recomputed on every measure pass, before super measures, so the grid follows width
        // changes.
        calculateColumnsAndRows(MeasureSpec.getSize(widthMeasureSpec), viewCount)
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
    }

    public fun setEditorialPickGroup(editorialPicksGroup: EditorialPicksGroup) {
        titleView?.text = editorialPicksGroup.title
        // Clearing first makes a repeated call replace the tiles instead of appending to them.
        gridLayout?.removeAllViews()
        // measuredWidth is 0 before the first measure pass; onMeasure recomputes the shape from
        // the real width then.
        calculateColumnsAndRows(measuredWidth, editorialPicksGroup.items.size)
        val inflater = LayoutInflater.from(context)
        editorialPicksGroup.items.forEachIndexed { index, editorialPick ->
            val child = inflater.inflate(R.layout.m_editorial_pick, gridLayout, false)

            val nameView: TextView = child.findViewById(R.id.m_name)
            val imageView: ImageView = child.findViewById(R.id.m_image)
            nameView.text = editorialPick.headline
            loadImageWithPlaceholders(editorialPick.imageUrl, imageView)

            child.setOnClickListener { clickItemListener?.invoke(editorialPick) }

            gridLayout?.addView(child, index)
        }
    }
}
