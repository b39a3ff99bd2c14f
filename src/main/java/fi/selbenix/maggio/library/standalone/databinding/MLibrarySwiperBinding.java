/*
 * Gives typed access to the views of the m_library_swiper layout, whose root is a
 * CoordinatorLayout. The inflate overloads inflate the layout and pass it to bind, and bind can
 * also be called on a view inflated elsewhere. bind resolves the five children in a fixed order
 * and constructs the holder only when all of them are present. Otherwise it throws, naming the
 * first id not found.
 */
package fi.selbenix.maggio.library.standalone.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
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

public final class MLibrarySwiperBinding implements ViewBinding {
  @NonNull
  private final CoordinatorLayout rootView;

  @NonNull
  public final AppBarLayout appbar;

  @NonNull
  public final LinearLayout libraryTopBar;

  @NonNull
  public final ImageView mAppLogo;

  @NonNull
  public final SlidingTabLayout mSlidingTabs;

  @NonNull
  public final CustomViewPager mViewpager;

  private MLibrarySwiperBinding(@NonNull CoordinatorLayout rootView, @NonNull AppBarLayout appbar,
      @NonNull LinearLayout libraryTopBar, @NonNull ImageView mAppLogo,
      @NonNull SlidingTabLayout mSlidingTabs, @NonNull CustomViewPager mViewpager) {
    this.rootView = rootView;
    this.appbar = appbar;
    this.libraryTopBar = libraryTopBar;
    this.mAppLogo = mAppLogo;
    this.mSlidingTabs = mSlidingTabs;
    this.mViewpager = mViewpager;
  }

  @Override
  @NonNull
  public CoordinatorLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static MLibrarySwiperBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates without a parent and without attaching.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static MLibrarySwiperBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating with attachToRoot false returns the layout's own root, which bind must cast to
    // CoordinatorLayout; the optional attach happens afterwards.
    View root = inflater.inflate(R.layout.m_library_swiper, parent, false);
    // A true attachToParent needs a non-null parent.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static MLibrarySwiperBinding bind(@NonNull View rootView) {
    int id;
    // Lookups stop at the first null, and id still holds that lookup's id when control leaves the
    // block, which is what the error message reports.
    missingId: {
      id = R.id.appbar;
      // The cast assumes this id belongs to an AppBarLayout; a view of another type throws
      // ClassCastException instead of the missing-view error.
      AppBarLayout appbar = (AppBarLayout) ViewBindings.findChildViewById(id, rootView);
      if (appbar == null) {
        break missingId;
      }

      id = R.id.library_top_bar;
      LinearLayout libraryTopBar = (LinearLayout) ViewBindings.findChildViewById(id, rootView);
      if (libraryTopBar == null) {
        break missingId;
      }

      id = R.id.m_app_logo;
      ImageView mAppLogo = (ImageView) ViewBindings.findChildViewById(id, rootView);
      if (mAppLogo == null) {
        break missingId;
      }

      id = R.id.m_sliding_tabs;
      SlidingTabLayout mSlidingTabs = (SlidingTabLayout) ViewBindings.findChildViewById(id, rootView);
      if (mSlidingTabs == null) {
        break missingId;
      }

      id = R.id.m_viewpager;
      CustomViewPager mViewpager = (CustomViewPager) ViewBindings.findChildViewById(id, rootView);
      if (mViewpager == null) {
        break missingId;
      }

      // Reached only when every lookup succeeded; rootView must itself be a CoordinatorLayout for
      // this cast.
      return new MLibrarySwiperBinding((CoordinatorLayout) rootView, appbar, libraryTopBar,
          mAppLogo, mSlidingTabs, mViewpager);
    }
    // Converts the remembered id to its resource name, for example ending in id/m_viewpager when
    // the pager is the first view not found.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
