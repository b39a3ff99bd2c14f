/*
 * Shows one clickable row per tab title in a RecyclerView. The item count and each row's text come
 * from the TabTitleProvider when rows are bound. Rows are inflated from the tab entry layout and
 * wrapped in a holder that keeps the title label. Tapping a row passes its bound position, boxed
 * as an Integer, to the onClickListener function.
 */
package fi.selbenix.maggio.library.ui.tabs;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import fi.selbenix.maggio.library.standalone.R;

import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.functions.Function1;

public final class TabListAdapter extends RecyclerView.Adapter {
    private final LayoutInflater layoutInflater;
    private final Function1 onClickListener;
    private final TabTitleProvider tabTitleProvider;

    /**
     * Finds the title label once per inflated row, so binding does not search the view tree again.
     */
    public static final class TabEntryViewHolder extends RecyclerView.ViewHolder {
        private final TextView titleLabel;

        public TabEntryViewHolder(View view) {
            super(view);
            Intrinsics.checkNotNullParameter(view, "view");
            View findViewById = view.findViewById(R.id.m_tab_entry_title_label);
            Intrinsics.checkNotNullExpressionValue(findViewById, "findViewById(...)");
            this.titleLabel = (TextView) findViewById;
        }

        public final TextView getTitleLabel() {
            return this.titleLabel;
        }
    }

    public TabListAdapter(TabTitleProvider tabTitleProvider, LayoutInflater layoutInflater, Function1 onClickListener) {
        super();
        Intrinsics.checkNotNullParameter(tabTitleProvider, "tabTitleProvider");
        Intrinsics.checkNotNullParameter(layoutInflater, "layoutInflater");
        Intrinsics.checkNotNullParameter(onClickListener, "onClickListener");
        this.tabTitleProvider = tabTitleProvider;
        this.layoutInflater = layoutInflater;
        this.onClickListener = onClickListener;
    }

    public int getItemCount() {
        return this.tabTitleProvider.getCount();
    }

    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        Intrinsics.checkNotNullParameter(holder, "holder");
        if (holder instanceof TabEntryViewHolder) {
            ((TabEntryViewHolder) holder).getTitleLabel().setText(this.tabTitleProvider.getTitle(position));
        }
        // The lambda captures the position given at bind time, so a tap reports the index this row
        // was last bound to.
        holder.itemView.setOnClickListener(view -> this.onClickListener.invoke(Integer.valueOf(position)));
    }

    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        Intrinsics.checkNotNullParameter(parent, "parent");
        // attachToRoot is false because the RecyclerView attaches the row itself; the parent only
        // supplies layout params.
        View inflate = this.layoutInflater.inflate(R.layout.m_tab_entry, parent, false);
        Intrinsics.checkNotNullExpressionValue(inflate, "inflate(...)");
        return new TabEntryViewHolder(inflate);
    }

    /**
     * Uses the position as the item id, so row 3 gets id 3.
     */
    public long getItemId(int position) {
        return position;
    }
}
