/*
 * Holds typed references to the m_push_notification_topic_setting layout: a LinearLayout root
 * holding a description text and an on/off switch. inflate inflates the layout and passes its root
 * to bind. bind finds both children by id and throws a NullPointerException that names the first
 * missing one, so a returned binding has both fields set.
 */
package fi.selbenix.maggio.library.standalone.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import fi.selbenix.maggio.library.standalone.R;

import androidx.viewbinding.ViewBindings;

public final class MPushNotificationTopicSettingBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView pushNotificationTopicDescription;

  /**
   * Typed as the platform android.widget.Switch. The cast in bind accepts only that class or a
   * subclass of it.
   */
  @NonNull
  public final Switch pushNotificationTopicSwitch;

  private MPushNotificationTopicSettingBinding(@NonNull LinearLayout rootView,
      @NonNull TextView pushNotificationTopicDescription,
      @NonNull Switch pushNotificationTopicSwitch) {
    this.rootView = rootView;
    this.pushNotificationTopicDescription = pushNotificationTopicDescription;
    this.pushNotificationTopicSwitch = pushNotificationTopicSwitch;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static MPushNotificationTopicSettingBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static MPushNotificationTopicSettingBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attach is always false here so the inflater returns this row's root. A true attachToParent
    // then needs a non-null parent.
    View root = inflater.inflate(R.layout.m_push_notification_topic_setting, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static MPushNotificationTopicSettingBinding bind(@NonNull View rootView) {
    // Holds whichever id was being looked up when the block was left, and that id feeds the
    // exception message.
    int id;
    missingId: {
      id = R.id.push_notification_topic_description;
      TextView pushNotificationTopicDescription =
          (TextView) ViewBindings.findChildViewById(id, rootView);
      if (pushNotificationTopicDescription == null) {
        break missingId;
      }

      id = R.id.push_notification_topic_switch;
      // The description is checked first. If both views are missing, only
      // push_notification_topic_description is reported.
      Switch pushNotificationTopicSwitch = (Switch) ViewBindings.findChildViewById(id, rootView);
      if (pushNotificationTopicSwitch == null) {
        break missingId;
      }

      // The root is cast after both lookups, so a missing child takes precedence over a root of
      // the wrong type.
      return new MPushNotificationTopicSettingBinding((LinearLayout) rootView,
          pushNotificationTopicDescription, pushNotificationTopicSwitch);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
