/*
 * Gives typed, ready-cast references to the views of the bookmark_cell layout, so callers do not
 * repeat id lookups and casts. Both inflate overloads end in bind, and callers can also pass an
 * already inflated root to bind directly. bind looks up each required child in a fixed order and
 * builds an instance only when all of them are present. Otherwise it throws, naming the first id
 * it could not find. Every field is final, so a binding always describes the one view tree it was
 * built from.
 */
package fi.selbenix.maggio.library.standalone.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import fi.selbenix.maggio.library.standalone.R;

import androidx.viewbinding.ViewBindings;

@SuppressWarnings("unused")
public final class BookmarkCellBinding implements ViewBinding {
    /**
     * This is the root view itself: bind passes the cast root here and does not look it up by id.
     */
    @NonNull
    public final LinearLayout mCardViewWrapper;

    @NonNull
    public final ImageView mImage;

    @NonNull
    public final RelativeLayout mInfoArea;

    @NonNull
    public final TextView mName;

    @NonNull
    public final TextView mProgressText;

    @NonNull
    public final LinearLayout mSelectedIssueOverlay;

    /**
     * Private, so instances come only from bind, which has already checked that each required view
     * is non-null.
     */
    private BookmarkCellBinding(@NonNull final LinearLayout rootView,
                                @NonNull final LinearLayout mCardViewWrapper,
                                @NonNull final ImageView mImage,
                                @NonNull final RelativeLayout mInfoArea,
                                @NonNull final TextView mName,
                                @NonNull final TextView mProgressText,
                                @NonNull final LinearLayout mSelectedIssueOverlay) {
        this.rootView = rootView;
        this.mCardViewWrapper = mCardViewWrapper;
        this.mImage = mImage;
        this.mInfoArea = mInfoArea;
        this.mName = mName;
        this.mProgressText = mProgressText;
        this.mSelectedIssueOverlay = mSelectedIssueOverlay;
    }

    @NonNull
    @Override
    public LinearLayout getRoot() {
        return this.rootView;
    }

    /**
     * Returned by getRoot; it is the view given to bind, cast to LinearLayout.
     */
    @NonNull
    private final LinearLayout rootView;

    /**
     * Inflates with no parent, so the root is returned detached and the caller decides where to
     * add it.
     */
    @NonNull
    public static BookmarkCellBinding inflate(@NonNull final LayoutInflater inflater) {
        return BookmarkCellBinding.inflate(inflater, null, false);
    }

    /**
     * Precondition: when attachToParent is true, parent must be non-null, because addView is
     * called on it.
     */
    @NonNull
    public static BookmarkCellBinding inflate(@NonNull final LayoutInflater inflater, @Nullable final ViewGroup parent, final boolean attachToParent) {
        // Inflating with attach false and adding the view afterwards keeps the returned view equal
        // to the layout's own root. With true, LayoutInflater would return the parent instead, and
        // bind would cast and search the wrong view.
        final View root = inflater.inflate(R.layout.bookmark_cell, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }

        return BookmarkCellBinding.bind(root);
    }

    @NonNull
    public static BookmarkCellBinding bind(@NonNull final View view) {
        // Throws ClassCastException if the given view is not a LinearLayout, so the layout's root
        // must stay one.
        final LinearLayout rootView = (LinearLayout) view;

        // viewId always holds the id of the last looked-up view, so a missing view is reported by name
        int viewId = R.id.m_image;
        @Nullable final ImageView mImage = (ImageView) ViewBindings.findChildViewById(viewId, view);
        if (mImage != null) {
            viewId = R.id.m_info_area;
            @Nullable final RelativeLayout mInfoArea = (RelativeLayout) ViewBindings.findChildViewById(viewId, view);
            if (mInfoArea != null) {
                viewId = R.id.m_name;
                @Nullable final TextView mName = (TextView) ViewBindings.findChildViewById(viewId, view);
                if (mName != null) {
                    viewId = R.id.m_progress_text;
                    @Nullable final TextView mProgressText = (TextView) ViewBindings.findChildViewById(viewId, view);
                    if (mProgressText != null) {
                        viewId = R.id.m_selected_issue_overlay;
                        @Nullable final LinearLayout mSelectedIssueOverlay = (LinearLayout) ViewBindings.findChildViewById(viewId, view);
                        if (mSelectedIssueOverlay != null) {
                            // The same root object is passed twice, once as rootView and once as
                            // mCardViewWrapper.
                            return new BookmarkCellBinding(rootView, (LinearLayout) view, mImage, mInfoArea, mName, mProgressText, mSelectedIssueOverlay);
                        }
                    }
                }
            }
        }

        // Reached only after a lookup returned null. For example, if m_name is absent, viewId
        // still holds R.id.m_name, so the message names that resource.
        final String resourceName = view.getResources().getResourceName(viewId);
        final String message = "Missing required view with ID: " + resourceName;
        // A missing view fails here at bind time, so the @NonNull fields never end up holding
        // null.
        throw new NullPointerException(message);
    }
}
