/*
 * Gives typed access to the views of the m_view_extra_settings_card layout, whose root is a
 * FrameLayout. Both inflate overloads create the tree and pass it to bind, which checks the
 * required children one at a time and builds the binding only when every one is present. bind can
 * also wrap a tree inflated elsewhere. The fields are final, so a binding always refers to the
 * views it was built with.
 */
package fi.selbenix.maggio.library.standalone.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import fi.selbenix.maggio.library.standalone.R;

import androidx.viewbinding.ViewBindings;

public final class MViewExtraSettingsCardBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final LinearLayout extraSettingsButtonContainer;

  @NonNull
  public final TextView extraSettingsTitle;

  @NonNull
  public final LinearLayout mExtraSettingsCardViewContainer;

  @NonNull
  public final TextView settingsItemGroupDescription;

  private MViewExtraSettingsCardBinding(@NonNull FrameLayout rootView,
      @NonNull LinearLayout extraSettingsButtonContainer, @NonNull TextView extraSettingsTitle,
      @NonNull LinearLayout mExtraSettingsCardViewContainer,
      @NonNull TextView settingsItemGroupDescription) {
    this.rootView = rootView;
    this.extraSettingsButtonContainer = extraSettingsButtonContainer;
    this.extraSettingsTitle = extraSettingsTitle;
    this.mExtraSettingsCardViewContainer = mExtraSettingsCardViewContainer;
    this.settingsItemGroupDescription = settingsItemGroupDescription;
  }

  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static MViewExtraSettingsCardBinding inflate(@NonNull LayoutInflater inflater) {
    // Builds the card with no parent and unattached, so its root has default layout params until a
    // caller adds it somewhere.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static MViewExtraSettingsCardBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.m_view_extra_settings_card, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static MViewExtraSettingsCardBinding bind(@NonNull View rootView) {
    // Each lookup records its id so a missing view can be named in the error.
    int id;
    // Lookups run in field order and the first missing id is reported. For example, if the button
    // container and title exist but the last two views do not, the exception names
    // m_extra_settings_card_view_container, the third lookup.
    missingId: {
      id = R.id.extra_settings_button_container;
      LinearLayout extraSettingsButtonContainer =
          (LinearLayout) ViewBindings.findChildViewById(id, rootView);
      if (extraSettingsButtonContainer == null) {
        break missingId;
      }

      id = R.id.extra_settings_title;
      TextView extraSettingsTitle = (TextView) ViewBindings.findChildViewById(id, rootView);
      if (extraSettingsTitle == null) {
        break missingId;
      }

      id = R.id.m_extra_settings_card_view_container;
      LinearLayout mExtraSettingsCardViewContainer =
          (LinearLayout) ViewBindings.findChildViewById(id, rootView);
      if (mExtraSettingsCardViewContainer == null) {
        break missingId;
      }

      id = R.id.settings_item_group_description;
      TextView settingsItemGroupDescription = (TextView) ViewBindings.findChildViewById(id, rootView);
      if (settingsItemGroupDescription == null) {
        break missingId;
      }

      // The FrameLayout cast is reached only after all four lookups succeed. So a root of the
      // wrong type surfaces as a ClassCastException, not as a missing-view error.
      return new MViewExtraSettingsCardBinding((FrameLayout) rootView,
          extraSettingsButtonContainer, extraSettingsTitle, mExtraSettingsCardViewContainer,
          settingsItemGroupDescription);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }

  public View getRoot_2() {
    return getRoot();
  }
}
