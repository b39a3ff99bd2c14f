/*
 * Binds the m_fragment_push_notification_settings_ui layout, a LinearLayout root holding a close
 * Button, a Switch, a description TextView and a RecyclerView. The inflate overloads create the
 * tree and pass it to bind. bind looks up the children by id in order, but takes the dark
 * background field directly from the root itself. The binding is built only if every lookup
 * succeeds; otherwise a NullPointerException names the first missing id.
 * mPushNotificationSettingsUiDarkBackground and rootView always hold the same LinearLayout.
 */
package fi.selbenix.maggio.library.standalone.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;

import fi.selbenix.maggio.library.standalone.R;

import androidx.viewbinding.ViewBindings;

public final class MFragmentPushNotificationSettingsUiBinding implements ViewBinding {
    @NonNull
    private final LinearLayout rootView;

    @NonNull
    public final Button mPushNotificationSettingsCloseButton;

    /**
     * Holds the root LinearLayout itself, which bind assigns from a cast of rootView, not from a
     * child lookup.
     */
    @NonNull
    public final LinearLayout mPushNotificationSettingsUiDarkBackground;

    @NonNull
    public final Switch pushNotificationsUiMasterSwitch;

    @NonNull
    public final TextView pushNotificationsUiTopicsDescription;

    @NonNull
    public final RecyclerView pushNotificationsUiTopicsList;

    private MFragmentPushNotificationSettingsUiBinding(@NonNull LinearLayout rootView,
            @NonNull Button mPushNotificationSettingsCloseButton,
            @NonNull LinearLayout mPushNotificationSettingsUiDarkBackground,
            @NonNull Switch pushNotificationsUiMasterSwitch,
            @NonNull TextView pushNotificationsUiTopicsDescription,
            @NonNull RecyclerView pushNotificationsUiTopicsList) {
        this.rootView = rootView;
        this.mPushNotificationSettingsCloseButton = mPushNotificationSettingsCloseButton;
        this.mPushNotificationSettingsUiDarkBackground = mPushNotificationSettingsUiDarkBackground;
        this.pushNotificationsUiMasterSwitch = pushNotificationsUiMasterSwitch;
        this.pushNotificationsUiTopicsDescription = pushNotificationsUiTopicsDescription;
        this.pushNotificationsUiTopicsList = pushNotificationsUiTopicsList;
    }

    @Override
    @NonNull
    public LinearLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static MFragmentPushNotificationSettingsUiBinding inflate(
            @NonNull LayoutInflater inflater) {
        // No parent is given and attach is false, so the result is detached and its root carries
        // no layout params from a container.
        return inflate(inflater, null, false);
    }

    @NonNull
    public static MFragmentPushNotificationSettingsUiBinding inflate(
            @NonNull LayoutInflater inflater, @Nullable ViewGroup parent, boolean attachToParent) {
        // Inflation never attaches, so parent only provides layout params and addView below does
        // the attaching. Passing attachToParent true with a null parent therefore throws a
        // NullPointerException.
        View root = inflater.inflate(R.layout.m_fragment_push_notification_settings_ui, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static MFragmentPushNotificationSettingsUiBinding bind(@NonNull View rootView) {
        // id holds the view currently looked up, so a missing one can be named in the error.
        int id;
        // Every break follows an assignment to id, so the code after the block can name exactly
        // which required view was absent. Lookups after the failing one are skipped.
        missingId: {
            // The close button comes first, so a layout missing it fails before the master switch
            // or topics views are searched for.
            id = R.id.m_push_notification_settings_close_button;
            Button mPushNotificationSettingsCloseButton = (Button) ViewBindings.findChildViewById(id, rootView);
            if (mPushNotificationSettingsCloseButton == null) {
                break missingId;
            }

            // The dark background is the root view, and the ViewBindings lookup searches only the
            // root's children, so it is taken by a cast. id is left unchanged and no null check is
            // needed; a root of another class throws ClassCastException.
            LinearLayout mPushNotificationSettingsUiDarkBackground = (LinearLayout) rootView;

            // id changes from the close button's id to the switch's id here. As a result, a
            // missing switch is reported under its own name, not under the previous lookup.
            id = R.id.push_notifications_ui_master_switch;
            Switch pushNotificationsUiMasterSwitch = (Switch) ViewBindings.findChildViewById(id, rootView);
            if (pushNotificationsUiMasterSwitch == null) {
                break missingId;
            }

            id = R.id.push_notifications_ui_topics_description;
            TextView pushNotificationsUiTopicsDescription = (TextView) ViewBindings.findChildViewById(id, rootView);
            if (pushNotificationsUiTopicsDescription == null) {
                break missingId;
            }

            id = R.id.push_notifications_ui_topics_list;
            RecyclerView pushNotificationsUiTopicsList = (RecyclerView) ViewBindings.findChildViewById(id, rootView);
            if (pushNotificationsUiTopicsList == null) {
                break missingId;
            }

            // The same root object goes in both as rootView and, through
            // mPushNotificationSettingsUiDarkBackground, as the dark background field.
            return new MFragmentPushNotificationSettingsUiBinding((LinearLayout) rootView,
                    mPushNotificationSettingsCloseButton, mPushNotificationSettingsUiDarkBackground,
                    pushNotificationsUiMasterSwitch, pushNotificationsUiTopicsDescription,
                    pushNotificationsUiTopicsList);
        }
        // Reached only after a break, with id still set to the view whose lookup returned null.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
