/*
 * Binds the m_fragment_springboard_tabs layout, a LinearLayout root with a single RecyclerView.
 * The inflate overloads inflate the layout and pass it to bind. bind builds the binding if the
 * grid is found and otherwise throws a NullPointerException naming m_springboard_grid.
 */
package fi.selbenix.maggio.library.standalone.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;

import fi.selbenix.maggio.library.standalone.R;

import androidx.viewbinding.ViewBindings;

public final class MFragmentSpringboardTabsBinding implements ViewBinding {
    @NonNull
    private final LinearLayout rootView;

    @NonNull
    public final RecyclerView mSpringboardGrid;

    private MFragmentSpringboardTabsBinding(@NonNull LinearLayout rootView,
            @NonNull RecyclerView mSpringboardGrid) {
        this.rootView = rootView;
        this.mSpringboardGrid = mSpringboardGrid;
    }

    @Override
    @NonNull
    public LinearLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static MFragmentSpringboardTabsBinding inflate(@NonNull LayoutInflater inflater) {
        // With no parent and no attach, the caller gets a detached root to place itself.
        return inflate(inflater, null, false);
    }

    @NonNull
    public static MFragmentSpringboardTabsBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        // Attaching is never left to the inflater, so parent only supplies layout params. A true
        // attachToParent with a null parent fails at addView.
        View root = inflater.inflate(R.layout.m_fragment_springboard_tabs, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static MFragmentSpringboardTabsBinding bind(@NonNull View rootView) {
        // id holds the view currently looked up, so a missing one can be named in the error.
        int id;
        // With only one lookup, the sole way out through a break is a missing m_springboard_grid,
        // so the error always names that id.
        missingId: {
            id = R.id.m_springboard_grid;
            RecyclerView mSpringboardGrid = (RecyclerView) ViewBindings.findChildViewById(id, rootView);
            if (mSpringboardGrid == null) {
                break missingId;
            }

            // The root must be a LinearLayout and the grid must be a RecyclerView; either mismatch
            // throws ClassCastException rather than the missing-view error.
            return new MFragmentSpringboardTabsBinding((LinearLayout) rootView, mSpringboardGrid);
        }
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
