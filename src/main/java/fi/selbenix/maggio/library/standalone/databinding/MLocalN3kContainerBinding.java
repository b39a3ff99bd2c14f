/*
 * Binds the m_local_n3k_container layout, whose root is a LinearLayout, to typed fields. One field
 * is a nested MLocalNewsToolbarBinding, built by passing the included toolbar's view to that
 * class's bind. That bind requires the view to be a RelativeLayout with an edit-button child and a
 * title child. inflate inflates the layout and delegates to bind, which resolves the children in a
 * fixed order and throws on the first missing id.
 */
package fi.selbenix.maggio.library.standalone.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.widget.NestedScrollView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewbinding.ViewBinding;

import fi.selbenix.maggio.library.news.TouchInterceptorFrameLayout;
import fi.selbenix.maggio.library.standalone.R;

import androidx.viewbinding.ViewBindings;

public final class MLocalN3kContainerBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  /**
   * Nested binding for the included toolbar; its own fields give the toolbar's title and edit
   * button.
   */
  @NonNull
  public final MLocalNewsToolbarBinding localNewsToolbar;

  @NonNull
  public final FrameLayout mLocalNewsContent;

  @NonNull
  public final NestedScrollView mN3kContentScrollView;

  @NonNull
  public final TouchInterceptorFrameLayout mN3kContentView;

  @NonNull
  public final SwipeRefreshLayout mNewsListRefreshContainer;

  private MLocalN3kContainerBinding(@NonNull LinearLayout rootView,
      @NonNull MLocalNewsToolbarBinding localNewsToolbar,
      @NonNull FrameLayout mLocalNewsContent, @NonNull NestedScrollView mN3kContentScrollView,
      @NonNull TouchInterceptorFrameLayout mN3kContentView,
      @NonNull SwipeRefreshLayout mNewsListRefreshContainer) {
    this.rootView = rootView;
    this.localNewsToolbar = localNewsToolbar;
    this.mLocalNewsContent = mLocalNewsContent;
    this.mN3kContentScrollView = mN3kContentScrollView;
    this.mN3kContentView = mN3kContentView;
    this.mNewsListRefreshContainer = mNewsListRefreshContainer;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static MLocalN3kContainerBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static MLocalN3kContainerBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is false so the returned view is the LinearLayout root that bind casts.
    View root = inflater.inflate(R.layout.m_local_n3k_container, parent, false);
    // attachToParent true requires a non-null parent.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static MLocalN3kContainerBinding bind(@NonNull View rootView) {
    // Holds the id being resolved so the error path can name it.
    int id;
    // Checks run in field order, so if several views are missing only the first is reported.
    missingId: {
      id = R.id.local_news_toolbar;
      // Found as a plain View and handed to MLocalNewsToolbarBinding.bind rather than stored
      // directly.
      View localNewsToolbar = ViewBindings.findChildViewById(id, rootView);
      if (localNewsToolbar == null) {
        break missingId;
      }
      // The nested bind runs its own lookups. If the toolbar lacks its edit button or title, it
      // throws naming that inner id before any of the remaining views here are checked.
      MLocalNewsToolbarBinding binding_localNewsToolbar = MLocalNewsToolbarBinding.bind(localNewsToolbar);

      id = R.id.m_local_news_content;
      FrameLayout mLocalNewsContent = (FrameLayout) ViewBindings.findChildViewById(id, rootView);
      if (mLocalNewsContent == null) {
        break missingId;
      }

      id = R.id.m_n3k_content_scroll_view;
      NestedScrollView mN3kContentScrollView = (NestedScrollView) ViewBindings.findChildViewById(id, rootView);
      if (mN3kContentScrollView == null) {
        break missingId;
      }

      id = R.id.m_n3k_content_view;
      // The cast fails with ClassCastException if the layout uses another class under this id,
      // instead of producing the missing-view error.
      TouchInterceptorFrameLayout mN3kContentView = (TouchInterceptorFrameLayout) ViewBindings.findChildViewById(id, rootView);
      if (mN3kContentView == null) {
        break missingId;
      }

      id = R.id.m_news_list_refresh_container;
      SwipeRefreshLayout mNewsListRefreshContainer = (SwipeRefreshLayout) ViewBindings.findChildViewById(id, rootView);
      if (mNewsListRefreshContainer == null) {
        break missingId;
      }

      // Reached only when every lookup succeeded; rootView must be a LinearLayout for this cast.
      return new MLocalN3kContainerBinding((LinearLayout) rootView, binding_localNewsToolbar,
          mLocalNewsContent, mN3kContentScrollView, mN3kContentView, mNewsListRefreshContainer);
    }
    // Reports the first missing view by resource name, for example one ending in
    // id/m_n3k_content_view.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
