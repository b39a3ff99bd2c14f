/*
 * Gives typed access to the title of the springboard_editorial_products_header layout, whose root
 * is a FrameLayout. Inflation passes the new tree to bind, which requires the title child and
 * names it in a NullPointerException if it is absent.
 */
package fi.selbenix.maggio.library.standalone.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import fi.selbenix.maggio.library.standalone.R;

import androidx.viewbinding.ViewBindings;

public final class SpringboardEditorialProductsHeaderBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final TextView title;

  private SpringboardEditorialProductsHeaderBinding(@NonNull FrameLayout rootView,
      @NonNull TextView title) {
    this.rootView = rootView;
    this.title = title;
  }

  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static SpringboardEditorialProductsHeaderBinding inflate(@NonNull
      LayoutInflater inflater) {
    // Uses no parent and no attachment, so the header root gets default layout params and the
    // caller decides where to add it.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static SpringboardEditorialProductsHeaderBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.springboard_editorial_products_header, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static SpringboardEditorialProductsHeaderBinding bind(@NonNull View rootView) {
    // Each lookup records its id so a missing view can be named in the error.
    int id;
    missingId: {
      id = R.id.title;
      // Searches the root's children for the title id. The cast assumes that view is a TextView.
      TextView title = (TextView) ViewBindings.findChildViewById(id, rootView);
      if (title == null) {
        break missingId;
      }

      return new SpringboardEditorialProductsHeaderBinding((FrameLayout) rootView, title);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }

  /**
   * Returns the same root as getRoot, typed as View.
   */
  public View getRoot_2() {
    return getRoot();
  }
}
