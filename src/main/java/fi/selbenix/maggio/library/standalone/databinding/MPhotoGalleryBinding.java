/*
 * Holds typed references to the four required views of the m_photo_gallery layout, which has a
 * RelativeLayout root: close button, count text, toolbar and a CustomViewPager. inflate turns the
 * layout into a view tree and passes its root to bind. bind resolves each child by id in field
 * order. It returns a fully populated binding or throws a NullPointerException that carries the
 * resource name of the first id it did not find.
 */
package fi.selbenix.maggio.library.standalone.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.viewbinding.ViewBinding;

import fi.selbenix.maggio.library.standalone.R;
import fi.selbenix.maggio.library.ui.CustomViewPager;

import androidx.viewbinding.ViewBindings;

public final class MPhotoGalleryBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final Button mPhotoGalleryCloseButton;

  @NonNull
  public final TextView mPhotoGalleryCountIndicator;

  /**
   * The androidx.appcompat Toolbar. The cast in bind fails if the layout declares the platform
   * android.widget.Toolbar instead.
   */
  @NonNull
  public final Toolbar mPhotoGalleryToolbar;

  @NonNull
  public final CustomViewPager mPhotoGalleryViewPager;

  private MPhotoGalleryBinding(@NonNull RelativeLayout rootView,
      @NonNull Button mPhotoGalleryCloseButton, @NonNull TextView mPhotoGalleryCountIndicator,
      @NonNull Toolbar mPhotoGalleryToolbar, @NonNull CustomViewPager mPhotoGalleryViewPager) {
    this.rootView = rootView;
    this.mPhotoGalleryCloseButton = mPhotoGalleryCloseButton;
    this.mPhotoGalleryCountIndicator = mPhotoGalleryCountIndicator;
    this.mPhotoGalleryToolbar = mPhotoGalleryToolbar;
    this.mPhotoGalleryViewPager = mPhotoGalleryViewPager;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static MPhotoGalleryBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static MPhotoGalleryBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The third argument is always false, so the inflater returns the gallery root, which bind
    // requires. Attaching is done by hand, and that needs a non-null parent.
    View root = inflater.inflate(R.layout.m_photo_gallery, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static MPhotoGalleryBinding bind(@NonNull View rootView) {
    // Every lookup assigns id first, so when the labeled block is left by break, id identifies the
    // failing view.
    int id;
    missingId: {
      id = R.id.m_photo_gallery_close_button;
      Button mPhotoGalleryCloseButton = (Button) ViewBindings.findChildViewById(id, rootView);
      if (mPhotoGalleryCloseButton == null) {
        break missingId;
      }

      id = R.id.m_photo_gallery_count_indicator;
      TextView mPhotoGalleryCountIndicator = (TextView) ViewBindings.findChildViewById(id, rootView);
      if (mPhotoGalleryCountIndicator == null) {
        break missingId;
      }

      id = R.id.m_photo_gallery_toolbar;
      // A view with this id that is not an appcompat Toolbar makes this cast throw
      // ClassCastException, not the missing-view exception.
      Toolbar mPhotoGalleryToolbar = (Toolbar) ViewBindings.findChildViewById(id, rootView);
      if (mPhotoGalleryToolbar == null) {
        break missingId;
      }

      id = R.id.m_photo_gallery_view_pager;
      CustomViewPager mPhotoGalleryViewPager =
          (CustomViewPager) ViewBindings.findChildViewById(id, rootView);
      if (mPhotoGalleryViewPager == null) {
        break missingId;
      }

      // The root is cast only after all four children are found. A missing child is therefore
      // reported even when the root type is also wrong.
      return new MPhotoGalleryBinding((RelativeLayout) rootView, mPhotoGalleryCloseButton,
          mPhotoGalleryCountIndicator, mPhotoGalleryToolbar, mPhotoGalleryViewPager);
    }
    // For example, with the close button present but the count text absent, the second check
    // breaks with id = R.id.m_photo_gallery_count_indicator. The message then ends with
    // id/m_photo_gallery_count_indicator, and later ids are never checked.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
