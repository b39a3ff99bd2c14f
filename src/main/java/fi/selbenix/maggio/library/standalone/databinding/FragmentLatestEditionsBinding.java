/*
 * Binds the fragment_latest_editions layout. Its root is a SwipeRefreshLayoutScrollViewWrapper
 * containing a NestedScrollView, a loading ProgressBar and three sections — main, secondary and
 * secondary-date. Each section has a FrameLayout card and a LatestEditionsView, and the two
 * secondary sections also have a title TextView. Both inflate overloads delegate to bind, which
 * casts the root first, then checks ten children in a fixed order and throws, naming the first one
 * that is absent. The refresh container field is never looked up: it is the root itself.
 */
package fi.selbenix.maggio.library.standalone.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.widget.NestedScrollView;
import androidx.viewbinding.ViewBinding;

import fi.selbenix.maggio.library.standalone.R;
import fi.selbenix.maggio.library.ui.editions.latesteditions.LatestEditionsView;
import fi.selbenix.maggio.library.ui.view.SwipeRefreshLayoutScrollViewWrapper;

import androidx.viewbinding.ViewBindings;

@SuppressWarnings("unused")
public final class FragmentLatestEditionsBinding implements ViewBinding {
    /**
     * The same object as rootView, because bind passes the root for both constructor arguments.
     */
    @NonNull
    public final SwipeRefreshLayoutScrollViewWrapper mIssuesRefreshContainer;

    /**
     * Found by id inside the root, which is the wrapper, so scrolling content sits one level below
     * the refresh container.
     */
    @NonNull
    public final NestedScrollView mLatestIssuesScrollView;

    /**
     * Required like every other child, so a layout without a ProgressBar under m_loading cannot be
     * bound at all.
     */
    @NonNull
    public final ProgressBar mLoading;

    @NonNull
    public final FrameLayout mainIssuesCardView;

    /**
     * Typed as the app's LatestEditionsView, so bind's cast fails with ClassCastException if
     * another view type carries this id.
     */
    @NonNull
    public final LatestEditionsView mainIssuesView;

    /**
     * The secondary-date section has its own card, title and list, separate from the secondary
     * section below; each of the six is checked on its own.
     */
    @NonNull
    public final FrameLayout secondaryDateIssuesCardView;

    @NonNull
    public final TextView secondaryDateIssuesTitle;

    @NonNull
    public final LatestEditionsView secondaryDateIssuesView;

    @NonNull
    public final FrameLayout secondaryIssuesCardView;

    @NonNull
    public final TextView secondaryIssuesTitle;

    @NonNull
    public final LatestEditionsView secondaryIssuesView;

    private FragmentLatestEditionsBinding(@NonNull final SwipeRefreshLayoutScrollViewWrapper rootView,
                                          @NonNull final SwipeRefreshLayoutScrollViewWrapper mIssuesRefreshContainer,
                                          @NonNull final NestedScrollView mLatestIssuesScrollView,
                                          @NonNull final ProgressBar mLoading,
                                          @NonNull final FrameLayout mainIssuesCardView,
                                          @NonNull final LatestEditionsView mainIssuesView,
                                          @NonNull final FrameLayout secondaryDateIssuesCardView,
                                          @NonNull final TextView secondaryDateIssuesTitle,
                                          @NonNull final LatestEditionsView secondaryDateIssuesView,
                                          @NonNull final FrameLayout secondaryIssuesCardView,
                                          @NonNull final TextView secondaryIssuesTitle,
                                          @NonNull final LatestEditionsView secondaryIssuesView) {
        this.rootView = rootView;
        this.mIssuesRefreshContainer = mIssuesRefreshContainer;
        this.mLatestIssuesScrollView = mLatestIssuesScrollView;
        this.mLoading = mLoading;
        this.mainIssuesCardView = mainIssuesCardView;
        this.mainIssuesView = mainIssuesView;
        this.secondaryDateIssuesCardView = secondaryDateIssuesCardView;
        this.secondaryDateIssuesTitle = secondaryDateIssuesTitle;
        this.secondaryDateIssuesView = secondaryDateIssuesView;
        this.secondaryIssuesCardView = secondaryIssuesCardView;
        this.secondaryIssuesTitle = secondaryIssuesTitle;
        this.secondaryIssuesView = secondaryIssuesView;
    }

    @NonNull
    @Override
    public SwipeRefreshLayoutScrollViewWrapper getRoot() {
        return this.rootView;
    }

    /**
     * The view given to bind, already cast to the wrapper type, and returned by getRoot.
     */
    @NonNull
    private final SwipeRefreshLayoutScrollViewWrapper rootView;

    /**
     * Inflates detached, with no parent, leaving it to the caller to add the root somewhere.
     */
    @NonNull
    public static FragmentLatestEditionsBinding inflate(@NonNull final LayoutInflater inflater) {
        return FragmentLatestEditionsBinding.inflate(inflater, null, false);
    }

    /**
     * Precondition: attachToParent true with a null parent fails at parent.addView.
     */
    @NonNull
    public static FragmentLatestEditionsBinding inflate(@NonNull final LayoutInflater inflater, @Nullable final ViewGroup parent, final boolean attachToParent) {
        // Inflating with false and attaching afterwards keeps the returned view as the layout
        // root. With true, inflate would return the parent, and the cast in bind would fail.
        final View root = inflater.inflate(R.layout.fragment_latest_editions, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }

        return FragmentLatestEditionsBinding.bind(root);
    }

    @NonNull
    public static FragmentLatestEditionsBinding bind(@NonNull final View view) {
        // The cast comes before any lookup, so a root of the wrong type fails with
        // ClassCastException even when every child is present.
        @NonNull final SwipeRefreshLayoutScrollViewWrapper rootView = (SwipeRefreshLayoutScrollViewWrapper) view;

        // The lookups run top to bottom and stop at the first null, so the order sets which id is
        // reported. With both m_loading and secondary_issues_title missing, only m_loading is
        // named.
        int viewId = R.id.m_latest_issues_scroll_view;
        @Nullable final NestedScrollView mLatestIssuesScrollView = (NestedScrollView) ViewBindings.findChildViewById(viewId, view);
        if (mLatestIssuesScrollView != null) {
            viewId = R.id.m_loading;
            @Nullable final ProgressBar mLoading = (ProgressBar) ViewBindings.findChildViewById(viewId, view);
            if (mLoading != null) {
                viewId = R.id.main_issues_card_view;
                @Nullable final FrameLayout mainIssuesCardView = (FrameLayout) ViewBindings.findChildViewById(viewId, view);
                if (mainIssuesCardView != null) {
                    viewId = R.id.main_issues_view;
                    // The cast to LatestEditionsView happens on lookup, so a mismatched type fails
                    // here with ClassCastException rather than with the missing-view message.
                    @Nullable final LatestEditionsView mainIssuesView = (LatestEditionsView) ViewBindings.findChildViewById(viewId, view);
                    if (mainIssuesView != null) {
                        viewId = R.id.secondary_date_issues_card_view;
                        @Nullable final FrameLayout secondaryDateIssuesCardView = (FrameLayout) ViewBindings.findChildViewById(viewId, view);
                        if (secondaryDateIssuesCardView != null) {
                            viewId = R.id.secondary_date_issues_title;
                            @Nullable final TextView secondaryDateIssuesTitle = (TextView) ViewBindings.findChildViewById(viewId, view);
                            if (secondaryDateIssuesTitle != null) {
                                viewId = R.id.secondary_date_issues_view;
                                @Nullable final LatestEditionsView secondaryDateIssuesView = (LatestEditionsView) ViewBindings.findChildViewById(viewId, view);
                                if (secondaryDateIssuesView != null) {
                                    // The secondary section is checked only after all three
                                    // secondary-date views have been found.
                                    viewId = R.id.secondary_issues_card_view;
                                    @Nullable final FrameLayout secondaryIssuesCardView = (FrameLayout) ViewBindings.findChildViewById(viewId, view);
                                    if (secondaryIssuesCardView != null) {
                                        viewId = R.id.secondary_issues_title;
                                        @Nullable final TextView secondaryIssuesTitle = (TextView) ViewBindings.findChildViewById(viewId, view);
                                        if (secondaryIssuesTitle != null) {
                                            viewId = R.id.secondary_issues_view;
                                            @Nullable final LatestEditionsView secondaryIssuesView = (LatestEditionsView) ViewBindings.findChildViewById(viewId, view);
                                            if (secondaryIssuesView != null) {
                                                // rootView is passed twice: once as the binding root
                                                // and once as mIssuesRefreshContainer.
                                                return new FragmentLatestEditionsBinding(rootView, rootView, mLatestIssuesScrollView, mLoading, mainIssuesCardView, mainIssuesView,
                                                                                         secondaryDateIssuesCardView, secondaryDateIssuesTitle, secondaryDateIssuesView, secondaryIssuesCardView, secondaryIssuesTitle,
                                                                                         secondaryIssuesView);
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }

        // Example: if only secondary_issues_view is absent, nine lookups succeed, viewId ends as
        // R.id.secondary_issues_view, and the message names that resource.
        final String resourceName = view.getResources().getResourceName(viewId);
        final String message = "Missing required view with ID: " + resourceName;
        throw new NullPointerException(message);
    }
}
