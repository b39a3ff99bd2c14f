/*
 * Binds the m_editorial_pick layout, exposing its image and name text under a LinearLayout root.
 * inflate builds the tree and forwards it to bind. bind looks up the image and then the name, and
 * throws a NullPointerException naming the first id it cannot find. Only bind builds instances.
 */
package fi.selbenix.maggio.library.standalone.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import fi.selbenix.maggio.library.standalone.R;

import androidx.viewbinding.ViewBindings;

public final class MEditorialPickBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageView mImage;

  @NonNull
  public final TextView mName;

  private MEditorialPickBinding(@NonNull LinearLayout rootView, @NonNull ImageView mImage,
      @NonNull TextView mName) {
    this.rootView = rootView;
    this.mImage = mImage;
    this.mName = mName;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static MEditorialPickBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static MEditorialPickBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent gives layout params but attaching is deferred; with attachToParent true the
    // parent must not be null.
    View root = inflater.inflate(R.layout.m_editorial_pick, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static MEditorialPickBinding bind(@NonNull View rootView) {
    // Holds the current lookup's id so a failure can be reported by name.
    int id;
    missingId: {
      id = R.id.m_image;
      ImageView mImage = (ImageView) ViewBindings.findChildViewById(id, rootView);
      if (mImage == null) {
        break missingId;
      }

      id = R.id.m_name;
      TextView mName = (TextView) ViewBindings.findChildViewById(id, rootView);
      if (mName == null) {
        break missingId;
      }

      // The cast throws ClassCastException if the layout root is not a LinearLayout.
      return new MEditorialPickBinding((LinearLayout) rootView, mImage, mName);
    }
    // If the image is missing, the name is never searched for and R.id.m_image is the one
    // reported.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
