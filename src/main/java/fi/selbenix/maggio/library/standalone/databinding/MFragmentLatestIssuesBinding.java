/*
 * Binds the m_fragment_latest_issues layout, whose root is a SwipeRefreshLayoutScrollViewWrapper,
 * to typed fields: a NestedScrollView, two FrameLayout card containers, two LatestIssuesView
 * instances and a TextView title. The inflate overloads build the view tree and pass it to bind.
 * bind takes the refresh container straight from the root, then looks up the six descendants in
 * order and constructs the binding only if every one is found. The first missing view stops the
 * lookups and raises a NullPointerException naming its id. rootView and mIssuesRefreshContainer
 * always refer to the same object.
 */
package fi.selbenix.maggio.library.standalone.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.widget.NestedScrollView;
import androidx.viewbinding.ViewBinding;

import fi.selbenix.maggio.library.standalone.R;
import fi.selbenix.maggio.library.ui.view.LatestIssuesView;
import fi.selbenix.maggio.library.ui.view.SwipeRefreshLayoutScrollViewWrapper;

import androidx.viewbinding.ViewBindings;

public final class MFragmentLatestIssuesBinding implements ViewBinding {
    @NonNull
    private final SwipeRefreshLayoutScrollViewWrapper rootView;

    /**
     * This is the same instance as rootView, because bind obtains it by casting the root rather
     * than by an id lookup.
     */
    @NonNull
    public final SwipeRefreshLayoutScrollViewWrapper mIssuesRefreshContainer;

    @NonNull
    public final NestedScrollView mLatestIssuesScrollView;

    @NonNull
    public final FrameLayout mainIssuesCardView;

    @NonNull
    public final LatestIssuesView mainIssuesView;

    @NonNull
    public final FrameLayout secondaryIssuesCardView;

    @NonNull
    public final TextView secondaryIssuesTitle;

    @NonNull
    public final LatestIssuesView secondaryIssuesView;

    private MFragmentLatestIssuesBinding(@NonNull SwipeRefreshLayoutScrollViewWrapper rootView,
            @NonNull SwipeRefreshLayoutScrollViewWrapper mIssuesRefreshContainer,
            @NonNull NestedScrollView mLatestIssuesScrollView, @NonNull FrameLayout mainIssuesCardView,
            @NonNull LatestIssuesView mainIssuesView,
            @NonNull FrameLayout secondaryIssuesCardView, @NonNull TextView secondaryIssuesTitle,
            @NonNull LatestIssuesView secondaryIssuesView) {
        this.rootView = rootView;
        this.mIssuesRefreshContainer = mIssuesRefreshContainer;
        this.mLatestIssuesScrollView = mLatestIssuesScrollView;
        this.mainIssuesCardView = mainIssuesCardView;
        this.mainIssuesView = mainIssuesView;
        this.secondaryIssuesCardView = secondaryIssuesCardView;
        this.secondaryIssuesTitle = secondaryIssuesTitle;
        this.secondaryIssuesView = secondaryIssuesView;
    }

    @Override
    @NonNull
    public SwipeRefreshLayoutScrollViewWrapper getRoot() {
        return rootView;
    }

    @NonNull
    public static MFragmentLatestIssuesBinding inflate(@NonNull LayoutInflater inflater) {
        // This overload delegates with no parent and no attach, so the result's root is detached
        // and has no parent-derived layout params.
        return inflate(inflater, null, false);
    }

    @NonNull
    public static MFragmentLatestIssuesBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        // Inflating with attach false and then calling addView separately keeps the returned root
        // the inflated layout itself. A true attachToParent with a null parent fails at addView
        // with a NullPointerException.
        View root = inflater.inflate(R.layout.m_fragment_latest_issues, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static MFragmentLatestIssuesBinding bind(@NonNull View rootView) {
        // id holds the view currently looked up, so a missing one can be named in the error.
        int id;
        missingId: {
            // The refresh container is the root itself, and the ViewBindings lookup below searches
            // only the root's children, so it is taken by a plain cast with no null check. A root
            // of another class throws ClassCastException here.
            SwipeRefreshLayoutScrollViewWrapper mIssuesRefreshContainer = (SwipeRefreshLayoutScrollViewWrapper) rootView;

            // id is first assigned here, after the root cast, which cannot break out of the block.
            // Therefore id is definitely assigned on every path that reaches the error code after
            // the block.
            id = R.id.m_latest_issues_scroll_view;
            NestedScrollView mLatestIssuesScrollView = (NestedScrollView) ViewBindings.findChildViewById(id, rootView);
            if (mLatestIssuesScrollView == null) {
                break missingId;
            }

            // The main card container is looked up before its LatestIssuesView. If both are
            // absent, only main_issues_card_view is named in the error.
            id = R.id.main_issues_card_view;
            FrameLayout mainIssuesCardView = (FrameLayout) ViewBindings.findChildViewById(id, rootView);
            if (mainIssuesCardView == null) {
                break missingId;
            }

            id = R.id.main_issues_view;
            LatestIssuesView mainIssuesView = (LatestIssuesView) ViewBindings.findChildViewById(id, rootView);
            if (mainIssuesView == null) {
                break missingId;
            }

            id = R.id.secondary_issues_card_view;
            FrameLayout secondaryIssuesCardView = (FrameLayout) ViewBindings.findChildViewById(id, rootView);
            if (secondaryIssuesCardView == null) {
                break missingId;
            }

            // The title comes before secondary_issues_view in the lookup order. If neither exists,
            // the message reports secondary_issues_title and the view is never searched for.
            id = R.id.secondary_issues_title;
            TextView secondaryIssuesTitle = (TextView) ViewBindings.findChildViewById(id, rootView);
            if (secondaryIssuesTitle == null) {
                break missingId;
            }

            id = R.id.secondary_issues_view;
            LatestIssuesView secondaryIssuesView = (LatestIssuesView) ViewBindings.findChildViewById(id, rootView);
            if (secondaryIssuesView == null) {
                break missingId;
            }

            // The root reaches the constructor twice, once as rootView and once through
            // mIssuesRefreshContainer, so code that uses either field acts on the same wrapper.
            return new MFragmentLatestIssuesBinding((SwipeRefreshLayoutScrollViewWrapper) rootView,
                    mIssuesRefreshContainer, mLatestIssuesScrollView, mainIssuesCardView,
                    mainIssuesView, secondaryIssuesCardView, secondaryIssuesTitle,
                    secondaryIssuesView);
        }
        // The id of whichever lookup broke out is resolved to its resource name. An id with no
        // matching resource would make getResourceName throw Resources.NotFoundException instead.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
