/*
 * Gives typed access to the title, description and MultiToggle of the settings_item_toggle layout,
 * which is rooted in a FrameLayout. The inflate overloads build the tree and pass it to bind,
 * which needs all three children, checks them in order and throws an exception naming the first
 * one absent. bind also works on a tree inflated elsewhere. The final fields keep each binding
 * tied to the views it was built with.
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
import fi.selbenix.maggio.library.ui.view.MultiToggle;

import androidx.viewbinding.ViewBindings;

public final class SettingsItemToggleBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final TextView settingsItemToggleDescription;

  @NonNull
  public final TextView settingsItemToggleTitle;

  /**
   * Typed as MultiToggle, so the layout's settings_item_toggle_toggle child must be that class or
   * a subclass for bind's cast to pass.
   */
  @NonNull
  public final MultiToggle settingsItemToggleToggle;

  private SettingsItemToggleBinding(@NonNull FrameLayout rootView,
      @NonNull TextView settingsItemToggleDescription, @NonNull TextView settingsItemToggleTitle,
      @NonNull MultiToggle settingsItemToggleToggle) {
    this.rootView = rootView;
    this.settingsItemToggleDescription = settingsItemToggleDescription;
    this.settingsItemToggleTitle = settingsItemToggleTitle;
    this.settingsItemToggleToggle = settingsItemToggleToggle;
  }

  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static SettingsItemToggleBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static SettingsItemToggleBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Not attaching during inflation keeps the returned view as this item's root rather than
    // parent, which bind needs in order to search it.
    View root = inflater.inflate(R.layout.settings_item_toggle, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static SettingsItemToggleBinding bind(@NonNull View rootView) {
    // Each lookup records its id so a missing view can be named in the error.
    int id;
    missingId: {
      id = R.id.settings_item_toggle_description;
      TextView settingsItemToggleDescription = (TextView) ViewBindings.findChildViewById(id, rootView);
      if (settingsItemToggleDescription == null) {
        break missingId;
      }

      id = R.id.settings_item_toggle_title;
      TextView settingsItemToggleTitle = (TextView) ViewBindings.findChildViewById(id, rootView);
      if (settingsItemToggleTitle == null) {
        break missingId;
      }

      id = R.id.settings_item_toggle_toggle;
      // Reached only after both text views were found. A plain view in this slot fails with
      // ClassCastException, not with the missing-view error.
      MultiToggle settingsItemToggleToggle =
          (MultiToggle) ViewBindings.findChildViewById(id, rootView);
      if (settingsItemToggleToggle == null) {
        break missingId;
      }

      return new SettingsItemToggleBinding((FrameLayout) rootView, settingsItemToggleDescription,
          settingsItemToggleTitle, settingsItemToggleToggle);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }

  public View getRoot_2() {
    return getRoot();
  }
}
