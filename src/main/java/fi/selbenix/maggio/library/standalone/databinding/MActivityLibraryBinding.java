/*
 * Binds the library screen layout: a CoordinatorLayout root with a bottom navigation bar, a
 * content frame, a fragment container frame and a SwipeRefreshLayout. inflate builds the
 * hierarchy, attaches it to a parent only on request, and passes the root to bind. bind looks up
 * the four children by id in a fixed order. It returns the binding only when all four exist, and
 * otherwise throws with the resource name of the first absent id.
 */
package fi.selbenix.maggio.library.standalone.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewbinding.ViewBinding;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import fi.selbenix.maggio.library.standalone.R;

import androidx.viewbinding.ViewBindings;

public final class MActivityLibraryBinding implements ViewBinding {
    @NonNull
    private final CoordinatorLayout rootView;

    @NonNull
    public final BottomNavigationView mBottomNavigationBar;

    @NonNull
    public final FrameLayout mLibraryContentView;

    @NonNull
    public final FrameLayout mLibraryFragmentContainer;

    /**
     * The field holds the SwipeRefreshLayout itself rather than a separate progress view, so
     * callers control refreshing through this object.
     */
    @NonNull
    public final SwipeRefreshLayout mRemoteDataLoadingIndicator;

    /**
     * Private; instances come only from bind once all four children were found.
     */
    private MActivityLibraryBinding(@NonNull CoordinatorLayout rootView,
            @NonNull BottomNavigationView mBottomNavigationBar,
            @NonNull FrameLayout mLibraryContentView,
            @NonNull FrameLayout mLibraryFragmentContainer,
            @NonNull SwipeRefreshLayout mRemoteDataLoadingIndicator) {
        this.rootView = rootView;
        this.mBottomNavigationBar = mBottomNavigationBar;
        this.mLibraryContentView = mLibraryContentView;
        this.mLibraryFragmentContainer = mLibraryFragmentContainer;
        this.mRemoteDataLoadingIndicator = mRemoteDataLoadingIndicator;
    }

    @Override
    @NonNull
    public CoordinatorLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static MActivityLibraryBinding inflate(@NonNull LayoutInflater inflater) {
        // Delegates with a null parent and no attachment, giving a detached root.
        return inflate(inflater, null, false);
    }

    @NonNull
    public static MActivityLibraryBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        // false keeps inflate from attaching, so it returns the CoordinatorLayout root instead of
        // the parent. A non-null parent still supplies the layout params.
        View root = inflater.inflate(R.layout.m_activity_library, parent, false);
        if (attachToParent) {
            // Reached only when attachToParent is true, which requires a non-null parent.
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static MActivityLibraryBinding bind(@NonNull View rootView) {
        // Holds the id under lookup, so after a break it identifies the missing view.
        int id;
        missingId: {
            id = R.id.m_bottom_navigation_bar;
            // The cast to the Material BottomNavigationView assumes the layout declares that class
            // for this id; any other type throws ClassCastException.
            BottomNavigationView mBottomNavigationBar = (BottomNavigationView) ViewBindings.findChildViewById(id, rootView);
            if (mBottomNavigationBar == null) {
                break missingId;
            }

            id = R.id.m_library_content_view;
            FrameLayout mLibraryContentView = (FrameLayout) ViewBindings.findChildViewById(id, rootView);
            if (mLibraryContentView == null) {
                break missingId;
            }

            id = R.id.m_library_fragment_container;
            FrameLayout mLibraryFragmentContainer = (FrameLayout) ViewBindings.findChildViewById(id, rootView);
            if (mLibraryFragmentContainer == null) {
                break missingId;
            }

            id = R.id.m_remote_data_loading_indicator;
            SwipeRefreshLayout mRemoteDataLoadingIndicator = (SwipeRefreshLayout) ViewBindings.findChildViewById(id, rootView);
            if (mRemoteDataLoadingIndicator == null) {
                break missingId;
            }

            // Casting here makes bind throw ClassCastException for a root that is not a
            // CoordinatorLayout, even after all children were found.
            return new MActivityLibraryBinding((CoordinatorLayout) rootView, mBottomNavigationBar,
                    mLibraryContentView, mLibraryFragmentContainer, mRemoteDataLoadingIndicator);
        }
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
