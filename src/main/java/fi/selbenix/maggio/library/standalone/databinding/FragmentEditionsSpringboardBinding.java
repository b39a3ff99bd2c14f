/*
 * Binds the fragment_editions_springboard layout: a FrameLayout root holding a SwipeRefreshLayout
 * and a RecyclerView. Both inflate overloads delegate to bind. bind looks up the refresh
 * container, then the list, and builds the binding only when both are present; otherwise it throws
 * with the name of the first missing id.
 */
package fi.selbenix.maggio.library.standalone.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewbinding.ViewBinding;

import fi.selbenix.maggio.library.standalone.R;

import androidx.viewbinding.ViewBindings;

@SuppressWarnings("unused")
public final class FragmentEditionsSpringboardBinding implements ViewBinding {
    /**
     * A child found by id, not the root; getRoot returns the enclosing FrameLayout.
     */
    @NonNull
    public final SwipeRefreshLayout editionsRefreshContainer;

    @NonNull
    public final RecyclerView recyclerView;

    /**
     * Private; only bind constructs it, once both children are known to be non-null.
     */
    private FragmentEditionsSpringboardBinding(@NonNull final FrameLayout rootView,
                                               @NonNull final SwipeRefreshLayout editionsRefreshContainer,
                                               @NonNull final RecyclerView recyclerView) {
        this.rootView = rootView;
        this.editionsRefreshContainer = editionsRefreshContainer;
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
    public static FragmentEditionsSpringboardBinding inflate(@NonNull final LayoutInflater inflater) {
        return FragmentEditionsSpringboardBinding.inflate(inflater, null, false);
    }

    /**
     * Precondition: attachToParent true requires a non-null parent, because addView is called on
     * it.
     */
    @NonNull
    public static FragmentEditionsSpringboardBinding inflate(@NonNull final LayoutInflater inflater, @Nullable final ViewGroup parent, final boolean attachToParent) {
        // Inflating with false and adding the view by hand keeps the returned view as the layout
        // root. With true, inflate would return the parent, which bind would then cast and search.
        final View root = inflater.inflate(R.layout.fragment_editions_springboard, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }

        return FragmentEditionsSpringboardBinding.bind(root);
    }

    @NonNull
    public static FragmentEditionsSpringboardBinding bind(@NonNull final View view) {
        // Checked first, so if both children are missing, only editions_refresh_container is named
        // in the error.
        int viewId = R.id.editions_refresh_container;
        @Nullable final SwipeRefreshLayout editionsRefreshContainer = (SwipeRefreshLayout) ViewBindings.findChildViewById(viewId, view);
        if (editionsRefreshContainer != null) {
            viewId = R.id.recycler_view;
            @Nullable final RecyclerView recyclerView = (RecyclerView) ViewBindings.findChildViewById(viewId, view);
            if (recyclerView != null) {
                // The root is cast to FrameLayout only here, so a different root type fails with
                // ClassCastException after both lookups succeed.
                return new FragmentEditionsSpringboardBinding((FrameLayout) view, editionsRefreshContainer, recyclerView);
            }
        }

        // Example: if the refresh container exists but recycler_view does not, viewId holds
        // R.id.recycler_view, and that resource name goes into the message.
        final String resourceName = view.getResources().getResourceName(viewId);
        final String message = "Missing required view with ID: " + resourceName;
        throw new NullPointerException(message);
    }
}
