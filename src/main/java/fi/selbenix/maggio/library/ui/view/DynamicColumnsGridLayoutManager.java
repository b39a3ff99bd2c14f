/*
 * Recomputes the span count at the start of every layout pass from the width inside the padding.
 * Changing the maximum column width requests a new layout, so the count is recomputed.
 */
package fi.selbenix.maggio.library.ui.view;

import android.content.Context;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

/**
 * A grid whose column count follows its width: as many columns as fit at the maximum column width
 * (in pixels), and one at the least. Until a maximum width is set it keeps one column.
 */
public class DynamicColumnsGridLayoutManager extends GridLayoutManager {
    private int maxColumnWidth;

    public DynamicColumnsGridLayoutManager(Context context) {
        super(context, 1);
    }

    public int getMaxColumnWidth() {
        return maxColumnWidth;
    }

    public void setMaxColumnWidth(int maxColumnWidth) {
        if (this.maxColumnWidth != maxColumnWidth) {
            this.maxColumnWidth = maxColumnWidth;
            requestLayout();
        }
    }

    @Override
    public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state) {
        int availableWidth = getWidth() - getPaddingLeft() - getPaddingRight();
        // An unset maximum, or a width of zero before the first measure, leaves the current span
        // count as it is.
        if (maxColumnWidth > 0 && availableWidth > 0) {
            // For example, a width of 1000 with padding 20 on each side leaves 960; a maximum of
            // 300 gives 3 columns, while a maximum of 1200 gives 0, which is raised to 1.
            int columns = Math.max(1, availableWidth / maxColumnWidth);
            if (columns != getSpanCount()) {
                setSpanCount(columns);
            }
        }
        super.onLayoutChildren(recycler, state);
    }
}
