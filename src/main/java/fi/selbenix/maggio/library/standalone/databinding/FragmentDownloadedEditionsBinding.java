/*
 * Binds the fragment_downloaded_editions layout: a FrameLayout root holding an empty-state
 * TextView, a RecyclerView and an included delete-items toolbar, which is wrapped in its own
 * MDeleteItemsToolbarBinding. Both inflate overloads delegate to bind. bind checks the three
 * children in order and builds the nested toolbar binding as soon as the toolbar view is found. If
 * any child is missing, it throws, naming the first absent id.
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
import androidx.viewbinding.ViewBinding;

import fi.selbenix.maggio.library.standalone.R;

import androidx.viewbinding.ViewBindings;

@SuppressWarnings("unused")
public final class FragmentDownloadedEditionsBinding implements ViewBinding {
    /**
     * Looked up with the framework id android.R.id.empty, not an id from the app's R class, so the
     * layout must declare it under that id.
     */
    @NonNull
    public final TextView empty;

    /**
     * Held as a nested binding rather than a bare view, so the toolbar's own children are reached
     * through it.
     */
    @NonNull
    public final MDeleteItemsToolbarBinding mDeleteItemsToolbar;

    @NonNull
    public final RecyclerView recyclerView;

    /**
     * Private; only bind constructs it, after the three lookups have succeeded.
     */
    private FragmentDownloadedEditionsBinding(@NonNull final FrameLayout rootView,
                                              @NonNull final TextView empty,
                                              @NonNull final MDeleteItemsToolbarBinding mDeleteItemsToolbar,
                                              @NonNull final RecyclerView recyclerView) {
        this.rootView = rootView;
        this.empty = empty;
        this.mDeleteItemsToolbar = mDeleteItemsToolbar;
        this.recyclerView = recyclerView;
    }

    @NonNull
    @Override
    public FrameLayout getRoot() {
        return this.rootView;
    }

    @NonNull
    private final FrameLayout rootView;

    @NonNull
    public static FragmentDownloadedEditionsBinding inflate(@NonNull final LayoutInflater inflater) {
        return FragmentDownloadedEditionsBinding.inflate(inflater, null, false);
    }

    /**
     * Precondition: if attachToParent is true, parent must be non-null, since addView is called on
     * it.
     */
    @NonNull
    public static FragmentDownloadedEditionsBinding inflate(@NonNull final LayoutInflater inflater, @Nullable final ViewGroup parent, final boolean attachToParent) {
        // Attaching by hand after inflating with false keeps the returned view the layout root,
        // which is what bind expects. With true, inflate would return the parent.
        final View root = inflater.inflate(R.layout.fragment_downloaded_editions, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }

        return FragmentDownloadedEditionsBinding.bind(root);
    }

    @NonNull
    public static FragmentDownloadedEditionsBinding bind(@NonNull final View view) {
        // The id belongs to the framework, so if the view is missing, getResourceName below
        // reports it under the android package, for example android:id/empty.
        int viewId = android.R.id.empty;
        @Nullable final TextView empty = (TextView) ViewBindings.findChildViewById(viewId, view);
        if (empty != null) {
            viewId = R.id.m_delete_items_toolbar;
            @Nullable final View mDeleteItemsToolbar = ViewBindings.findChildViewById(viewId, view);
            if (mDeleteItemsToolbar != null) {
                // The nested bind runs before recycler_view is checked, so anything it throws
                // comes from this call rather than from the message below.
                @NonNull final MDeleteItemsToolbarBinding mDeleteItemsToolbarBinding = MDeleteItemsToolbarBinding.bind(mDeleteItemsToolbar);

                viewId = R.id.recycler_view;
                @Nullable final RecyclerView recyclerView = (RecyclerView) ViewBindings.findChildViewById(viewId, view);
                if (recyclerView != null) {
                    // The root is cast to FrameLayout only here; any other root type fails with
                    // ClassCastException.
                    return new FragmentDownloadedEditionsBinding((FrameLayout) view, empty, mDeleteItemsToolbarBinding, recyclerView);
                }
            }
        }

        // Example: if the toolbar view is found but recycler_view is not, viewId holds
        // R.id.recycler_view, and the message names it.
        final String resourceName = view.getResources().getResourceName(viewId);
        final String message = "Missing required view with ID: " + resourceName;
        throw new NullPointerException(message);
    }
}
