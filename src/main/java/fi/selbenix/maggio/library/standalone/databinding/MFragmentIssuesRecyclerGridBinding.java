/*
 * Inflates or wraps the m_fragment_issues_recycler_grid layout and holds typed references to its
 * FrameLayout root, an empty-state TextView, a SwipeRefreshLayout and a RecyclerView. Both inflate
 * overloads end in bind. bind looks up the three children by id in a fixed order and builds the
 * instance only when all of them are found; otherwise it throws, naming the first missing id. The
 * fields are final, so the references are fixed at construction and getRoot returns the same root
 * that bind received.
 */
package fi.selbenix.maggio.library.standalone.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewbinding.ViewBinding;

import fi.selbenix.maggio.library.standalone.R;

import androidx.viewbinding.ViewBindings;

public final class MFragmentIssuesRecyclerGridBinding implements ViewBinding {
    @NonNull
    private final FrameLayout rootView;

    @NonNull
    public final TextView mEmpty;

    @NonNull
    public final SwipeRefreshLayout mIssuesRefreshContainer;

    @NonNull
    public final RecyclerView mRecyclerGrid;

    private MFragmentIssuesRecyclerGridBinding(@NonNull FrameLayout rootView, @NonNull TextView mEmpty,
            @NonNull SwipeRefreshLayout mIssuesRefreshContainer, @NonNull RecyclerView mRecyclerGrid) {
        this.rootView = rootView;
        this.mEmpty = mEmpty;
        this.mIssuesRefreshContainer = mIssuesRefreshContainer;
        this.mRecyclerGrid = mRecyclerGrid;
    }

    @Override
    @NonNull
    public FrameLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static MFragmentIssuesRecyclerGridBinding inflate(@NonNull LayoutInflater inflater) {
        // A null parent and false mean the inflated view gets no layout params from a parent and
        // stays detached, so the caller must add getRoot to a container itself.
        return inflate(inflater, null, false);
    }

    @NonNull
    public static MFragmentIssuesRecyclerGridBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent, boolean attachToParent) {
        // attachToParent is always false here, so parent only supplies layout params and the
        // attach happens below. This means parent must be non-null whenever attachToParent is
        // true, or addView throws a NullPointerException.
        View root = inflater.inflate(R.layout.m_fragment_issues_recycler_grid, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static MFragmentIssuesRecyclerGridBinding bind(@NonNull View rootView) {
        // id holds the view currently looked up, so a missing one can be named in the error.
        int id;
        // Every break out of this labeled block comes right after id is set, so the code below
        // always knows which lookup failed. For example, if m_empty is found but
        // m_issues_refresh_container is not, the error names the refresh container and
        // m_recycler_grid is never looked up.
        missingId: {
            id = R.id.m_empty;
            TextView mEmpty = (TextView) ViewBindings.findChildViewById(id, rootView);
            if (mEmpty == null) {
                break missingId;
            }

            id = R.id.m_issues_refresh_container;
            SwipeRefreshLayout mIssuesRefreshContainer = (SwipeRefreshLayout) ViewBindings.findChildViewById(id, rootView);
            if (mIssuesRefreshContainer == null) {
                break missingId;
            }

            id = R.id.m_recycler_grid;
            RecyclerView mRecyclerGrid = (RecyclerView) ViewBindings.findChildViewById(id, rootView);
            if (mRecyclerGrid == null) {
                break missingId;
            }

            // Casting rootView to FrameLayout throws ClassCastException if the layout's root is
            // another class, and the child casts above fail the same way for a view of the wrong
            // type.
            return new MFragmentIssuesRecyclerGridBinding((FrameLayout) rootView, mEmpty,
                    mIssuesRefreshContainer, mRecyclerGrid);
        }
        // getResourceName turns the numeric id into its package:type/name form, so the message
        // shows a readable view name rather than an integer.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
