/*
 * Wraps the m_fragment_n3k_list layout, a FrameLayout root containing two
 * TouchInterceptorFrameLayout containers, a NestedScrollView and a SwipeRefreshLayout. The inflate
 * overloads create the tree and hand it to bind. bind resolves all four children by id in
 * declaration order and builds the binding only when each is found. If one is missing, bind throws
 * a NullPointerException carrying that view's resource name. After construction the public final
 * fields give callers fixed, typed access without further findViewById calls.
 */
package fi.selbenix.maggio.library.standalone.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.widget.NestedScrollView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewbinding.ViewBinding;

import fi.selbenix.maggio.library.news.TouchInterceptorFrameLayout;
import fi.selbenix.maggio.library.standalone.R;

import androidx.viewbinding.ViewBindings;

public final class MFragmentN3kListBinding implements ViewBinding {
    @NonNull
    private final FrameLayout rootView;

    @NonNull
    public final TouchInterceptorFrameLayout mAlternateViewContainer;

    @NonNull
    public final NestedScrollView mN3kContentScrollView;

    @NonNull
    public final TouchInterceptorFrameLayout mN3kContentView;

    @NonNull
    public final SwipeRefreshLayout mNewsListRefreshContainer;

    private MFragmentN3kListBinding(@NonNull FrameLayout rootView,
            @NonNull TouchInterceptorFrameLayout mAlternateViewContainer,
            @NonNull NestedScrollView mN3kContentScrollView,
            @NonNull TouchInterceptorFrameLayout mN3kContentView,
            @NonNull SwipeRefreshLayout mNewsListRefreshContainer) {
        this.rootView = rootView;
        this.mAlternateViewContainer = mAlternateViewContainer;
        this.mN3kContentScrollView = mN3kContentScrollView;
        this.mN3kContentView = mN3kContentView;
        this.mNewsListRefreshContainer = mNewsListRefreshContainer;
    }

    @Override
    @NonNull
    public FrameLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static MFragmentN3kListBinding inflate(@NonNull LayoutInflater inflater) {
        // Calls the three-argument form with a null parent and false, so the returned root is left
        // unattached for the caller to place.
        return inflate(inflater, null, false);
    }

    @NonNull
    public static MFragmentN3kListBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        // The inflater is never asked to attach, so parent serves only for layout params;
        // attachment is done explicitly afterwards. attachToParent true therefore requires a
        // non-null parent.
        View root = inflater.inflate(R.layout.m_fragment_n3k_list, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static MFragmentN3kListBinding bind(@NonNull View rootView) {
        // id holds the view currently looked up, so a missing one can be named in the error.
        int id;
        // Each lookup sets id before testing for null, so a break leaves id holding the failing
        // view's id. For instance, a layout lacking m_n3k_content_view breaks at the third check,
        // and m_news_list_refresh_container is not looked up.
        missingId: {
            id = R.id.m_alternate_view_container;
            // The cast assumes the view with this id is a TouchInterceptorFrameLayout; a view of
            // any other class throws ClassCastException rather than taking the missing-view path.
            TouchInterceptorFrameLayout mAlternateViewContainer = (TouchInterceptorFrameLayout) ViewBindings.findChildViewById(id, rootView);
            if (mAlternateViewContainer == null) {
                break missingId;
            }

            id = R.id.m_n3k_content_scroll_view;
            NestedScrollView mN3kContentScrollView = (NestedScrollView) ViewBindings.findChildViewById(id, rootView);
            if (mN3kContentScrollView == null) {
                break missingId;
            }

            id = R.id.m_n3k_content_view;
            TouchInterceptorFrameLayout mN3kContentView = (TouchInterceptorFrameLayout) ViewBindings.findChildViewById(id, rootView);
            if (mN3kContentView == null) {
                break missingId;
            }

            id = R.id.m_news_list_refresh_container;
            SwipeRefreshLayout mNewsListRefreshContainer = (SwipeRefreshLayout) ViewBindings.findChildViewById(id, rootView);
            if (mNewsListRefreshContainer == null) {
                break missingId;
            }

            // The root must be a FrameLayout for this cast to succeed; all four children have
            // already been checked non-null when this line is reached.
            return new MFragmentN3kListBinding((FrameLayout) rootView, mAlternateViewContainer,
                    mN3kContentScrollView, mN3kContentView, mNewsListRefreshContainer);
        }
        // Only reached through a break, so id names the first required view that the lookups did
        // not find.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
