/*
 * Binds the m_fragment_settings_page layout, a LinearLayout root containing a busy-indicator
 * FrameLayout, a close Button, a RecyclerView and a toolbar LinearLayout. The inflate overloads
 * create the tree and pass it to bind. bind looks up the four children by id in sequence and
 * constructs the binding only if all are present. When one is missing, a NullPointerException
 * names the first absent id. The resulting final fields hold fixed references for the life of the
 * binding.
 */
package fi.selbenix.maggio.library.standalone.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;

import fi.selbenix.maggio.library.standalone.R;

import androidx.viewbinding.ViewBindings;

public final class MFragmentSettingsPageBinding implements ViewBinding {
    @NonNull
    private final LinearLayout rootView;

    @NonNull
    public final FrameLayout settingsBusyView;

    @NonNull
    public final Button settingsCloseButton;

    @NonNull
    public final RecyclerView settingsRecyclerView;

    @NonNull
    public final LinearLayout settingsToolbar;

    private MFragmentSettingsPageBinding(@NonNull LinearLayout rootView,
            @NonNull FrameLayout settingsBusyView, @NonNull Button settingsCloseButton,
            @NonNull RecyclerView settingsRecyclerView, @NonNull LinearLayout settingsToolbar) {
        this.rootView = rootView;
        this.settingsBusyView = settingsBusyView;
        this.settingsCloseButton = settingsCloseButton;
        this.settingsRecyclerView = settingsRecyclerView;
        this.settingsToolbar = settingsToolbar;
    }

    @Override
    @NonNull
    public LinearLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static MFragmentSettingsPageBinding inflate(@NonNull LayoutInflater inflater) {
        // Delegates with a null parent and false, so the inflated root is detached and has no
        // parent layout params.
        return inflate(inflater, null, false);
    }

    @NonNull
    public static MFragmentSettingsPageBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        // The inflater is told not to attach, so parent only shapes layout params and addView does
        // any attaching. This requires a non-null parent when attachToParent is true.
        View root = inflater.inflate(R.layout.m_fragment_settings_page, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static MFragmentSettingsPageBinding bind(@NonNull View rootView) {
        // id holds the view currently looked up, so a missing one can be named in the error.
        int id;
        // Each lookup sets id before its null test, so a break carries the failing id out of the
        // block. For example, a layout without settings_recycler_view stops at the third check,
        // and settings_toolbar is never searched for.
        missingId: {
            id = R.id.settings_busy_view;
            FrameLayout settingsBusyView = (FrameLayout) ViewBindings.findChildViewById(id, rootView);
            if (settingsBusyView == null) {
                break missingId;
            }

            id = R.id.settings_close_button;
            Button settingsCloseButton = (Button) ViewBindings.findChildViewById(id, rootView);
            if (settingsCloseButton == null) {
                break missingId;
            }

            id = R.id.settings_recycler_view;
            RecyclerView settingsRecyclerView = (RecyclerView) ViewBindings.findChildViewById(id, rootView);
            if (settingsRecyclerView == null) {
                break missingId;
            }

            id = R.id.settings_toolbar;
            LinearLayout settingsToolbar = (LinearLayout) ViewBindings.findChildViewById(id, rootView);
            if (settingsToolbar == null) {
                break missingId;
            }

            // Casting rootView requires the layout root to be a LinearLayout; any other root class
            // throws ClassCastException here.
            return new MFragmentSettingsPageBinding((LinearLayout) rootView, settingsBusyView,
                    settingsCloseButton, settingsRecyclerView, settingsToolbar);
        }
        // Only a break reaches this line, so id identifies the first required view the lookups
        // could not find.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
