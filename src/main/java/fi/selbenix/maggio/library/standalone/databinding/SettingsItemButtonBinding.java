/*
 * Gives typed access to the views of the settings_item_button layout, which is rooted in a
 * LinearLayout. The inflate overloads build the tree and hand it to bind, which looks up four
 * required children in a fixed order and passes them to the private constructor. The first missing
 * child stops the bind with a NullPointerException naming its id. bind can also wrap a tree
 * inflated elsewhere.
 */
package fi.selbenix.maggio.library.standalone.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import fi.selbenix.maggio.library.standalone.R;

import androidx.viewbinding.ViewBindings;

public final class SettingsItemButtonBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final Button button;

  /**
   * Declared as a TextView, so the view with id cancel_button may be any TextView subclass, not
   * only a Button.
   */
  @NonNull
  public final TextView cancelButton;

  @NonNull
  public final ProgressBar progressBar;

  @NonNull
  public final LinearLayout progressContainer;

  private SettingsItemButtonBinding(@NonNull LinearLayout rootView, @NonNull Button button,
      @NonNull TextView cancelButton, @NonNull ProgressBar progressBar,
      @NonNull LinearLayout progressContainer) {
    this.rootView = rootView;
    this.button = button;
    this.cancelButton = cancelButton;
    this.progressBar = progressBar;
    this.progressContainer = progressContainer;
  }

  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static SettingsItemButtonBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static SettingsItemButtonBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater is told not to attach, so it returns this item's root instead of parent while
    // parent still supplies the layout params. The optional addView follows.
    View root = inflater.inflate(R.layout.settings_item_button, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static SettingsItemButtonBinding bind(@NonNull View rootView) {
    // Each lookup records its id so a missing view can be named in the error.
    int id;
    // Lookups run in the order button, cancel_button, progress_bar, progress_container. If both
    // progress views are missing, the error names progress_bar because it is checked first.
    missingId: {
      id = R.id.button;
      Button button = (Button) ViewBindings.findChildViewById(id, rootView);
      if (button == null) {
        break missingId;
      }

      id = R.id.cancel_button;
      TextView cancelButton = (TextView) ViewBindings.findChildViewById(id, rootView);
      if (cancelButton == null) {
        break missingId;
      }

      id = R.id.progress_bar;
      ProgressBar progressBar = (ProgressBar) ViewBindings.findChildViewById(id, rootView);
      if (progressBar == null) {
        break missingId;
      }

      id = R.id.progress_container;
      LinearLayout progressContainer = (LinearLayout) ViewBindings.findChildViewById(id, rootView);
      if (progressContainer == null) {
        break missingId;
      }

      return new SettingsItemButtonBinding((LinearLayout) rootView, button, cancelButton,
          progressBar, progressContainer);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }

  public View getRoot_2() {
    return getRoot();
  }
}
