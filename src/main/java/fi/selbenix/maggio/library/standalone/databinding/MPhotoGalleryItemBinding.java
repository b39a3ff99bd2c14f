/*
 * Holds typed references to the m_photo_gallery_item layout: a RelativeLayout root holding a
 * zoomable PhotoView from the uk.co.senab.photoview library, a caption text and the caption's
 * container. inflate creates the tree and passes its root to bind. bind looks up the three
 * children by id and either returns them together or throws a NullPointerException that names the
 * first missing id.
 */
package fi.selbenix.maggio.library.standalone.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import fi.selbenix.maggio.library.standalone.R;

import androidx.viewbinding.ViewBindings;

import uk.co.senab.photoview.PhotoView;

public final class MPhotoGalleryItemBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final PhotoView mGalleryPhoto;

  @NonNull
  public final TextView mGalleryPhotoCaption;

  @NonNull
  public final FrameLayout mGalleryPhotoCaptionContainer;

  private MPhotoGalleryItemBinding(@NonNull RelativeLayout rootView,
      @NonNull PhotoView mGalleryPhoto, @NonNull TextView mGalleryPhotoCaption,
      @NonNull FrameLayout mGalleryPhotoCaptionContainer) {
    this.rootView = rootView;
    this.mGalleryPhoto = mGalleryPhoto;
    this.mGalleryPhotoCaption = mGalleryPhotoCaption;
    this.mGalleryPhotoCaptionContainer = mGalleryPhotoCaptionContainer;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static MPhotoGalleryItemBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static MPhotoGalleryItemBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflated without attaching so the returned view is the item root. When attachToParent is
    // true, the caller must supply a non-null parent for addView.
    View root = inflater.inflate(R.layout.m_photo_gallery_item, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static MPhotoGalleryItemBinding bind(@NonNull View rootView) {
    // id is kept outside the labeled block so the code after it knows which lookup broke out.
    int id;
    missingId: {
      id = R.id.m_gallery_photo;
      PhotoView mGalleryPhoto = (PhotoView) ViewBindings.findChildViewById(id, rootView);
      if (mGalleryPhoto == null) {
        break missingId;
      }

      id = R.id.m_gallery_photo_caption;
      TextView mGalleryPhotoCaption = (TextView) ViewBindings.findChildViewById(id, rootView);
      if (mGalleryPhotoCaption == null) {
        break missingId;
      }

      // Each of the three views is required on its own. For example, if the container exists but
      // the caption text does not, the check on m_gallery_photo_caption breaks first, and that is
      // the id reported.
      id = R.id.m_gallery_photo_caption_container;
      FrameLayout mGalleryPhotoCaptionContainer =
          (FrameLayout) ViewBindings.findChildViewById(id, rootView);
      if (mGalleryPhotoCaptionContainer == null) {
        break missingId;
      }

      // Casting the root last means missing children are reported before a wrong root type would
      // cause ClassCastException.
      return new MPhotoGalleryItemBinding((RelativeLayout) rootView, mGalleryPhoto,
          mGalleryPhotoCaption, mGalleryPhotoCaptionContainer);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
