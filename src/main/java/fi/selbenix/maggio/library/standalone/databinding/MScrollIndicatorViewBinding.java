/*
 * Gives typed access to the views of the m_scroll_indicator_view layout. Both inflate overloads
 * build the view tree and pass it to bind, which looks up each required child, casts it and hands
 * everything to the private constructor. bind may also be called alone on a tree inflated
 * elsewhere.
 */
package fi.selbenix.maggio.library.standalone.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import fi.selbenix.maggio.library.standalone.R;

import androidx.viewbinding.ViewBindings;

public final class MScrollIndicatorViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final View mScrollIndicator;

  @NonNull
  public final View mScrollIndicatorBackground;

  /**
   * Refers to the same object as the root, because bind casts rootView itself for this field
   * instead of searching its children.
   */
  @NonNull
  public final RelativeLayout mTopScrollBar;

  private MScrollIndicatorViewBinding(@NonNull RelativeLayout rootView,
      @NonNull View mScrollIndicator, @NonNull View mScrollIndicatorBackground,
      @NonNull RelativeLayout mTopScrollBar) {
    this.rootView = rootView;
    this.mScrollIndicator = mScrollIndicator;
    this.mScrollIndicatorBackground = mScrollIndicatorBackground;
    this.mTopScrollBar = mTopScrollBar;
  }

  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static MScrollIndicatorViewBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static MScrollIndicatorViewBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating against parent without attaching still gives the root layout params from parent,
    // and returns the new view rather than parent. A true attachToParent needs a non-null parent.
    View root = inflater.inflate(R.layout.m_scroll_indicator_view, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static MScrollIndicatorViewBinding bind(@NonNull View rootView) {
    // Each lookup records its id so a missing view can be named in the error.
    int id;
    // A failed lookup breaks out here with id still set. So if only the background view is
    // missing, the exception names m_scroll_indicator_background.
    missingId: {
      id = R.id.m_scroll_indicator;
      View mScrollIndicator = ViewBindings.findChildViewById(id, rootView);
      if (mScrollIndicator == null) {
        break missingId;
      }

      id = R.id.m_scroll_indicator_background;
      View mScrollIndicatorBackground = ViewBindings.findChildViewById(id, rootView);
      if (mScrollIndicatorBackground == null) {
        break missingId;
      }

      RelativeLayout mTopScrollBar = (RelativeLayout) rootView;

      return new MScrollIndicatorViewBinding((RelativeLayout) rootView, mScrollIndicator,
          mScrollIndicatorBackground, mTopScrollBar);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }

  public View getRoot_2() {
    return getRoot();
  }
}
