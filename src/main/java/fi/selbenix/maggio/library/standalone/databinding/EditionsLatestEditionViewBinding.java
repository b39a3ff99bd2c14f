/*
 * Gives typed access to the views of the editions_latest_edition_view layout: a LinearLayout root
 * with a cover image, title, description, a button, a loading frame and an optional divider. Both
 * inflate overloads delegate to bind. bind first reads the divider without checking it, then
 * checks the five required views in order and throws, naming the first one that is absent. Once
 * construction succeeds, every field except divider is non-null, so only code that touches divider
 * needs a null check.
 */
package fi.selbenix.maggio.library.standalone.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import fi.selbenix.maggio.library.standalone.R;

import androidx.viewbinding.ViewBindings;

@SuppressWarnings("unused")
public final class EditionsLatestEditionViewBinding implements ViewBinding {
    /**
     * Null when the layout has no view with the divider id; bind guarantees that every other field
     * is non-null.
     */
    @Nullable
    public final View divider;

    @NonNull
    public final FrameLayout issueLoadingProgress;

    @NonNull
    public final ImageView latestEditionCover;

    @NonNull
    public final TextView latestEditionDescription;

    @NonNull
    public final Button latestEditionDownloadReadButton;

    @NonNull
    public final TextView latestEditionTitle;

    /**
     * Private; bind is the only caller, and it calls it only after all five required lookups
     * succeed.
     */
    private EditionsLatestEditionViewBinding(@NonNull final LinearLayout rootView,
                                             @Nullable final View divider,
                                             @NonNull final FrameLayout issueLoadingProgress,
                                             @NonNull final ImageView latestEditionCover,
                                             @NonNull final TextView latestEditionDescription,
                                             @NonNull final Button latestEditionDownloadReadButton,
                                             @NonNull final TextView latestEditionTitle) {
        this.rootView = rootView;
        this.divider = divider;
        this.issueLoadingProgress = issueLoadingProgress;
        this.latestEditionCover = latestEditionCover;
        this.latestEditionDescription = latestEditionDescription;
        this.latestEditionDownloadReadButton = latestEditionDownloadReadButton;
        this.latestEditionTitle = latestEditionTitle;
    }

    @NonNull
    @Override
    public LinearLayout getRoot() {
        return this.rootView;
    }

    /**
     * The view given to bind, cast to LinearLayout, and exposed through getRoot.
     */
    @NonNull
    private final LinearLayout rootView;

    /**
     * Inflates with no parent, so the root comes back detached and is not added to any container.
     */
    @NonNull
    public static EditionsLatestEditionViewBinding inflate(@NonNull final LayoutInflater inflater) {
        return EditionsLatestEditionViewBinding.inflate(inflater, null, false);
    }

    /**
     * Precondition: attachToParent true needs a non-null parent, because parent.addView is called.
     */
    @NonNull
    public static EditionsLatestEditionViewBinding inflate(@NonNull final LayoutInflater inflater, @Nullable final ViewGroup parent, final boolean attachToParent) {
        // Passing false and adding the view by hand keeps the returned view as the layout root.
        // With true, inflate would return the parent, and bind would search and cast the wrong
        // view.
        final View root = inflater.inflate(R.layout.editions_latest_edition_view, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }

        return EditionsLatestEditionViewBinding.bind(root);
    }

    @NonNull
    public static EditionsLatestEditionViewBinding bind(@NonNull final View view) {
        // The divider is optional, so it is not checked for null
        @Nullable final View divider = ViewBindings.findChildViewById(R.id.divider, view);

        // From here on, viewId tracks the lookup in progress so the error below can name it. The
        // divider id is never assigned to viewId, so a missing divider can never trigger the
        // exception.
        int viewId = R.id.issue_loading_progress;
        @Nullable final FrameLayout issueLoadingProgress = (FrameLayout) ViewBindings.findChildViewById(viewId, view);
        if (issueLoadingProgress != null) {
            viewId = R.id.latest_edition_cover;
            @Nullable final ImageView latestEditionCover = (ImageView) ViewBindings.findChildViewById(viewId, view);
            if (latestEditionCover != null) {
                viewId = R.id.latest_edition_description;
                @Nullable final TextView latestEditionDescription = (TextView) ViewBindings.findChildViewById(viewId, view);
                if (latestEditionDescription != null) {
                    viewId = R.id.latest_edition_download_read_button;
                    @Nullable final Button latestEditionDownloadReadButton = (Button) ViewBindings.findChildViewById(viewId, view);
                    if (latestEditionDownloadReadButton != null) {
                        viewId = R.id.latest_edition_title;
                        @Nullable final TextView latestEditionTitle = (TextView) ViewBindings.findChildViewById(viewId, view);
                        if (latestEditionTitle != null) {
                            // The root is cast only here, so a root that is not a LinearLayout
                            // fails with ClassCastException, and only after all lookups have
                            // passed.
                            return new EditionsLatestEditionViewBinding((LinearLayout) view, divider, issueLoadingProgress, latestEditionCover,
                                                                        latestEditionDescription, latestEditionDownloadReadButton, latestEditionTitle);
                        }
                    }
                }
            }
        }

        // Example: if the cover is missing, the checks stop with viewId still holding
        // R.id.latest_edition_cover, and that resource name goes into the message.
        final String resourceName = view.getResources().getResourceName(viewId);
        final String message = "Missing required view with ID: " + resourceName;
        throw new NullPointerException(message);
    }
}
