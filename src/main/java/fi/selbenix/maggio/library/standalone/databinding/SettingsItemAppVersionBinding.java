/*
 * Wraps the settings_item_app_version layout, whose root is itself the text view, so there is no
 * child to look up. bind casts the root once and stores it in both fields.
 */
package fi.selbenix.maggio.library.standalone.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import fi.selbenix.maggio.library.standalone.R;

public final class SettingsItemAppVersionBinding {
  @NonNull
  private final TextView rootView;

  @NonNull
  public final TextView appVersionTextView;

  private SettingsItemAppVersionBinding(@NonNull TextView rootView,
      @NonNull TextView appVersionTextView) {
    this.rootView = rootView;
    this.appVersionTextView = appVersionTextView;
  }

  @NonNull
  public TextView getRoot() {
    return rootView;
  }

  @NonNull
  public static SettingsItemAppVersionBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static SettingsItemAppVersionBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.settings_item_app_version, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static SettingsItemAppVersionBinding bind(@NonNull View rootView) {
    // With no children to search, this explicit check is the only null handling, and a null root
    // fails here with the message rootView.
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    // Throws ClassCastException if the root is not a TextView. Otherwise both fields refer to that
    // same object.
    TextView appVersionTextView = (TextView) rootView;
    return new SettingsItemAppVersionBinding((TextView) rootView, appVersionTextView);
  }

  public View getRoot_2() {
    return getRoot();
  }
}
