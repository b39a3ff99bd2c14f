/*
 * Binds the m_library_swiper_compact layout, whose root is a MenuTabNavigator, to typed view
 * fields. The inflate overloads inflate the layout and pass it to bind, which resolves the
 * children in a fixed order and builds the holder only when all are found. The root is exposed
 * twice: through getRoot and through mTabsMenuDrawer. bind fills mTabsMenuDrawer by casting the
 * root instead of looking it up, so both refer to the same object. A missing child ends bind with
 * an exception naming the first id not found.
 */
package fi.selbenix.maggio.library.standalone.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;

import com.google.android.material.appbar.AppBarLayout;

import fi.selbenix.maggio.library.standalone.R;
import fi.selbenix.maggio.library.ui.CustomViewPager;
import fi.selbenix.maggio.library.ui.tabs.MenuTabNavigator;

import androidx.viewbinding.ViewBindings;

public final class MLibrarySwiperCompactBinding implements ViewBinding {
  @NonNull
  private final MenuTabNavigator rootView;

  @NonNull
  public final AppBarLayout appbar;

  @NonNull
  public final Toolbar libraryTopBar;

  @NonNull
  public final ImageView mTabTitleImageView;

  @NonNull
  public final TextView mTabTitleView;

  /**
   * Same instance as rootView; no separate child view is found for it.
   */
  @NonNull
  public final MenuTabNavigator mTabsMenuDrawer;

  @NonNull
  public final ImageButton mTabsTocButton;

  @NonNull
  public final RecyclerView mTabsTocListView;

  @NonNull
  public final CustomViewPager mViewpager;

  private MLibrarySwiperCompactBinding(@NonNull MenuTabNavigator rootView,
      @NonNull AppBarLayout appbar, @NonNull Toolbar libraryTopBar,
      @NonNull ImageView mTabTitleImageView, @NonNull TextView mTabTitleView,
      @NonNull MenuTabNavigator mTabsMenuDrawer, @NonNull ImageButton mTabsTocButton,
      @NonNull RecyclerView mTabsTocListView, @NonNull CustomViewPager mViewpager) {
    this.rootView = rootView;
    this.appbar = appbar;
    this.libraryTopBar = libraryTopBar;
    this.mTabTitleImageView = mTabTitleImageView;
    this.mTabTitleView = mTabTitleView;
    this.mTabsMenuDrawer = mTabsMenuDrawer;
    this.mTabsTocButton = mTabsTocButton;
    this.mTabsTocListView = mTabsTocListView;
    this.mViewpager = mViewpager;
  }

  /**
   * Returns the MenuTabNavigator root, the same object held in mTabsMenuDrawer.
   */
  @Override
  @NonNull
  public MenuTabNavigator getRoot() {
    return rootView;
  }

  @NonNull
  public static MLibrarySwiperCompactBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static MLibrarySwiperCompactBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is false so the result is the MenuTabNavigator root itself, which bind casts.
    View root = inflater.inflate(R.layout.m_library_swiper_compact, parent, false);
    // attachToParent true requires a non-null parent.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static MLibrarySwiperCompactBinding bind(@NonNull View rootView) {
    // id tracks the lookup in progress so a break can report which view was missing.
    int id;
    // Checks run in field order and stop at the first null, so only the first missing view is ever
    // reported.
    missingId: {
      id = R.id.appbar;
      AppBarLayout appbar = (AppBarLayout) ViewBindings.findChildViewById(id, rootView);
      if (appbar == null) {
        break missingId;
      }

      id = R.id.library_top_bar;
      // The top bar is cast to Toolbar; a view of another type under this id throws
      // ClassCastException.
      Toolbar libraryTopBar = (Toolbar) ViewBindings.findChildViewById(id, rootView);
      if (libraryTopBar == null) {
        break missingId;
      }

      id = R.id.m_tab_title_image_view;
      ImageView mTabTitleImageView = (ImageView) ViewBindings.findChildViewById(id, rootView);
      if (mTabTitleImageView == null) {
        break missingId;
      }

      id = R.id.m_tab_title_view;
      TextView mTabTitleView = (TextView) ViewBindings.findChildViewById(id, rootView);
      if (mTabTitleView == null) {
        break missingId;
      }

      // Taken from the root by a cast, with no lookup, no null check and no change to id, so this
      // step never produces the missing-view error; a root of another type throws
      // ClassCastException here instead.
      MenuTabNavigator mTabsMenuDrawer = (MenuTabNavigator) rootView;

      id = R.id.m_tabs_toc_button;
      ImageButton mTabsTocButton = (ImageButton) ViewBindings.findChildViewById(id, rootView);
      if (mTabsTocButton == null) {
        break missingId;
      }

      id = R.id.m_tabs_toc_list_view;
      RecyclerView mTabsTocListView = (RecyclerView) ViewBindings.findChildViewById(id, rootView);
      if (mTabsTocListView == null) {
        break missingId;
      }

      id = R.id.m_viewpager;
      CustomViewPager mViewpager = (CustomViewPager) ViewBindings.findChildViewById(id, rootView);
      if (mViewpager == null) {
        break missingId;
      }

      // The root is cast again for the private field, and both casts yield the same
      // MenuTabNavigator.
      return new MLibrarySwiperCompactBinding((MenuTabNavigator) rootView, appbar, libraryTopBar,
          mTabTitleImageView, mTabTitleView, mTabsMenuDrawer, mTabsTocButton, mTabsTocListView,
          mViewpager);
    }
    // Turns the last attempted id into a resource name such as one ending in id/m_tabs_toc_button.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
