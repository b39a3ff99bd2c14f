/*
 * Binds the fragment_edition_bookmarks layout: a FrameLayout root with an empty-state TextView, a
 * RecyclerView and an included delete-items toolbar, held as its own MDeleteItemsToolbarBinding.
 * Both inflate overloads go through bind. bind looks up the children in a fixed order, wraps the
 * toolbar view in its nested binding straight away, and throws with the name of the first required
 * id it cannot find.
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
public final class FragmentEditionBookmarksBinding implements ViewBinding {
    /**
     * Found under the framework id android.R.id.empty rather than an app-defined id, so the layout
     * must use that exact id.
     */
    @NonNull
    public final TextView empty;

    /**
     * A nested binding, so the toolbar's inner views are reached through it rather than being
     * looked up again.
     */
    @NonNull
    public final MDeleteItemsToolbarBinding mDeleteItemsToolbar;

    @NonNull
    public final RecyclerView recyclerView;

    /**
     * Private; bind calls it only after every required child has been found.
     */
    private FragmentEditionBookmarksBinding(@NonNull final FrameLayout rootView,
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
    public static FragmentEditionBookmarksBinding inflate(@NonNull final LayoutInflater inflater) {
        return FragmentEditionBookmarksBinding.inflate(inflater, null, false);
    }

    /**
     * Precondition: a null parent with attachToParent true would fail at parent.addView.
     */
    @NonNull
    public static FragmentEditionBookmarksBinding inflate(@NonNull final LayoutInflater inflater, @Nullable final ViewGroup parent, final boolean attachToParent) {
        // Inflating unattached keeps the return value as the layout root for bind. Passing true
        // would return the parent instead.
        final View root = inflater.inflate(R.layout.fragment_edition_bookmarks, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }

        return FragmentEditionBookmarksBinding.bind(root);
    }

    @NonNull
    public static FragmentEditionBookmarksBinding bind(@NonNull final View view) {
        // Because this id is the framework's, a missing view is reported as android:id/empty
        // rather than under the app package.
        int viewId = android.R.id.empty;
        @Nullable final TextView empty = (TextView) ViewBindings.findChildViewById(viewId, view);
        if (empty != null) {
            viewId = R.id.m_delete_items_toolbar;
            @Nullable final View mDeleteItemsToolbar = ViewBindings.findChildViewById(viewId, view);
            if (mDeleteItemsToolbar != null) {
                // Built before the recycler lookup, so an error raised by the toolbar's own bind
                // surfaces here first.
                @NonNull final MDeleteItemsToolbarBinding mDeleteItemsToolbarBinding = MDeleteItemsToolbarBinding.bind(mDeleteItemsToolbar);

                viewId = R.id.recycler_view;
                @Nullable final RecyclerView recyclerView = (RecyclerView) ViewBindings.findChildViewById(viewId, view);
                if (recyclerView != null) {
                    // A root that is not a FrameLayout fails with ClassCastException at this cast,
                    // after all lookups have passed.
                    return new FragmentEditionBookmarksBinding((FrameLayout) view, empty, mDeleteItemsToolbarBinding, recyclerView);
                }
            }
        }

        // Example: if the toolbar is absent, viewId still holds R.id.m_delete_items_toolbar, so
        // the message names that resource and recycler_view is never checked.
        final String resourceName = view.getResources().getResourceName(viewId);
        final String message = "Missing required view with ID: " + resourceName;
        throw new NullPointerException(message);
    }
}
