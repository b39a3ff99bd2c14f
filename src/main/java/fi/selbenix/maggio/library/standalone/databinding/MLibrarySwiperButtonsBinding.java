/*
 * Binds the m_library_swiper_buttons layout, whose root is a CoordinatorLayout, to typed fields,
 * one of which is a nested binding for an included tab-bar layout. inflate inflates the layout and
 * delegates to bind. bind looks up each child in declaration order and wraps the included view
 * with MButtonsTabbarContentBinding.bind, and only then constructs the holder. A missing child
 * ends bind with an exception naming the first id not found.
 */
package fi.selbenix.maggio.library.standalone.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.viewbinding.ViewBinding;

import com.google.android.material.appbar.AppBarLayout;

import fi.selbenix.maggio.library.standalone.R;
import fi.selbenix.maggio.library.ui.CustomViewPager;
import fi.selbenix.maggio.library.ui.tabs.SlidingTabLayout;

import androidx.viewbinding.ViewBindings;

public final class MLibrarySwiperButtonsBinding implements ViewBinding {
  @NonNull
  private final CoordinatorLayout rootView;

  @NonNull
  public final AppBarLayout appbar;

  @NonNull
  public final LinearLayout libraryTopBar;

  @NonNull
  public final SlidingTabLayout mSlidingTabs;

  /**
   * Holds the nested binding built from the included view, not the view itself.
   */
  @NonNull
  public final MButtonsTabbarContentBinding mTabbarContent;

  @NonNull
  public final CustomViewPager mViewpager;

  private MLibrarySwiperButtonsBinding(@NonNull CoordinatorLayout rootView,
      @NonNull AppBarLayout appbar, @NonNull LinearLayout libraryTopBar,
      @NonNull SlidingTabLayout mSlidingTabs, @NonNull MButtonsTabbarContentBinding mTabbarContent,
      @NonNull CustomViewPager mViewpager) {
    this.rootView = rootView;
    this.appbar = appbar;
    this.libraryTopBar = libraryTopBar;
    this.mSlidingTabs = mSlidingTabs;
    this.mTabbarContent = mTabbarContent;
    this.mViewpager = mViewpager;
  }

  @Override
  @NonNull
  public CoordinatorLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static MLibrarySwiperButtonsBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static MLibrarySwiperButtonsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is false so the returned view is the layout root that bind casts, not the
    // parent.
    View root = inflater.inflate(R.layout.m_library_swiper_buttons, parent, false);
    // attachToParent true requires a non-null parent.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static MLibrarySwiperButtonsBinding bind(@NonNull View rootView) {
    int id;
    // The break path is taken at the first missing child, with id left at that child's id for the
    // error message.
    missingId: {
      id = R.id.appbar;
      AppBarLayout appbar = (AppBarLayout) ViewBindings.findChildViewById(id, rootView);
      if (appbar == null) {
        break missingId;
      }

      id = R.id.library_top_bar;
      LinearLayout libraryTopBar = (LinearLayout) ViewBindings.findChildViewById(id, rootView);
      if (libraryTopBar == null) {
        break missingId;
      }

      id = R.id.m_sliding_tabs;
      SlidingTabLayout mSlidingTabs = (SlidingTabLayout) ViewBindings.findChildViewById(id, rootView);
      if (mSlidingTabs == null) {
        break missingId;
      }

      id = R.id.m_tabbar_content;
      // Looked up as a plain View because it is passed on to the nested binding rather than stored
      // directly.
      View mTabbarContent = ViewBindings.findChildViewById(id, rootView);
      if (mTabbarContent == null) {
        break missingId;
      }
      // Wrapping happens before the pager lookup, so the nested bind runs even when m_viewpager
      // later turns out to be missing.
      MButtonsTabbarContentBinding binding_mTabbarContent = MButtonsTabbarContentBinding.bind(mTabbarContent);

      id = R.id.m_viewpager;
      CustomViewPager mViewpager = (CustomViewPager) ViewBindings.findChildViewById(id, rootView);
      if (mViewpager == null) {
        break missingId;
      }

      // rootView must be a CoordinatorLayout; the nested binding is stored in place of the
      // included view.
      return new MLibrarySwiperButtonsBinding((CoordinatorLayout) rootView, appbar, libraryTopBar,
          mSlidingTabs, binding_mTabbarContent, mViewpager);
    }
    // Reports the first missing child by resource name, for example one ending in
    // id/m_tabbar_content if the include is absent.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
