/*
 * Binds the m_fragment_search_news layout, a LinearLayout root with a toolbar holding a close
 * Button and an appcompat SearchView, plus a SwipeRefreshLayout, a NestedScrollView and a
 * TouchInterceptorFrameLayout for content. The inflate overloads create the tree and forward it to
 * bind. bind resolves the six children by id in a fixed order and constructs the binding only
 * after all are found. The first id that cannot be found ends the lookups with a
 * NullPointerException that includes its resource name. Callers then reach each view through its
 * final field.
 */
package fi.selbenix.maggio.library.standalone.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.SearchView;
import androidx.core.widget.NestedScrollView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewbinding.ViewBinding;

import fi.selbenix.maggio.library.news.TouchInterceptorFrameLayout;
import fi.selbenix.maggio.library.standalone.R;

import androidx.viewbinding.ViewBindings;

public final class MFragmentSearchNewsBinding implements ViewBinding {
    @NonNull
    private final LinearLayout rootView;

    @NonNull
    public final NestedScrollView mN3kContentScrollView;

    @NonNull
    public final TouchInterceptorFrameLayout mN3kContentView;

    @NonNull
    public final SwipeRefreshLayout mNewsListRefreshContainer;

    @NonNull
    public final Button mSearchCloseButton;

    /**
     * This is the androidx.appcompat SearchView, not android.widget.SearchView, so the layout must
     * use the appcompat class or the cast in bind fails.
     */
    @NonNull
    public final SearchView mSearchNewsSearchView;

    @NonNull
    public final LinearLayout mSearchToolbar;

    private MFragmentSearchNewsBinding(@NonNull LinearLayout rootView,
            @NonNull NestedScrollView mN3kContentScrollView,
            @NonNull TouchInterceptorFrameLayout mN3kContentView,
            @NonNull SwipeRefreshLayout mNewsListRefreshContainer,
            @NonNull Button mSearchCloseButton, @NonNull SearchView mSearchNewsSearchView,
            @NonNull LinearLayout mSearchToolbar) {
        this.rootView = rootView;
        this.mN3kContentScrollView = mN3kContentScrollView;
        this.mN3kContentView = mN3kContentView;
        this.mNewsListRefreshContainer = mNewsListRefreshContainer;
        this.mSearchCloseButton = mSearchCloseButton;
        this.mSearchNewsSearchView = mSearchNewsSearchView;
        this.mSearchToolbar = mSearchToolbar;
    }

    @Override
    @NonNull
    public LinearLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static MFragmentSearchNewsBinding inflate(@NonNull LayoutInflater inflater) {
        // The one-argument form gives no parent and no attach, so the caller must add getRoot to a
        // container before it is shown.
        return inflate(inflater, null, false);
    }

    @NonNull
    public static MFragmentSearchNewsBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        // attachToParent is handled by hand rather than passed to the inflater, so parent, if
        // given, only sets layout params. A true flag with a null parent throws a
        // NullPointerException at addView.
        View root = inflater.inflate(R.layout.m_fragment_search_news, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static MFragmentSearchNewsBinding bind(@NonNull View rootView) {
        // id holds the view currently looked up, so a missing one can be named in the error.
        int id;
        // Lookups run in the order content scroll view, content view, refresh container, close
        // button, search view, toolbar. With both the close button and the toolbar missing, the
        // error names m_search_close_button, because that check fails first.
        missingId: {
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

            id = R.id.m_search_close_button;
            Button mSearchCloseButton = (Button) ViewBindings.findChildViewById(id, rootView);
            if (mSearchCloseButton == null) {
                break missingId;
            }

            id = R.id.m_search_news_search_view;
            // If the view with this id is android.widget.SearchView instead of the appcompat
            // class, this cast throws ClassCastException.
            SearchView mSearchNewsSearchView = (SearchView) ViewBindings.findChildViewById(id, rootView);
            if (mSearchNewsSearchView == null) {
                break missingId;
            }

            // The toolbar is looked up last, even though it contains the close button and search
            // view found above. The lookups do not depend on one another, so their order only
            // affects which missing id is reported.
            id = R.id.m_search_toolbar;
            LinearLayout mSearchToolbar = (LinearLayout) ViewBindings.findChildViewById(id, rootView);
            if (mSearchToolbar == null) {
                break missingId;
            }

            // The root cast requires a LinearLayout. Every child passed here is known to be
            // non-null because each null case broke out earlier.
            return new MFragmentSearchNewsBinding((LinearLayout) rootView, mN3kContentScrollView,
                    mN3kContentView, mNewsListRefreshContainer, mSearchCloseButton,
                    mSearchNewsSearchView, mSearchToolbar);
        }
        // id still holds the id of the lookup that failed, so the exception message points at that
        // one view.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
