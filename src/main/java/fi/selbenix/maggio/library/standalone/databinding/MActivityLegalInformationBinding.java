/*
 * Binds the legal information layout, whose LinearLayout root contains a single text view. The two
 * inflate overloads create the layout, optionally attaching it to a parent. bind then finds the
 * text view by id and either builds the binding or throws with the missing id's resource name.
 */
package fi.selbenix.maggio.library.standalone.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import fi.selbenix.maggio.library.standalone.R;

import androidx.viewbinding.ViewBindings;

public final class MActivityLegalInformationBinding implements ViewBinding {
    @NonNull
    private final LinearLayout rootView;

    @NonNull
    public final TextView legalInformationTextView;

    private MActivityLegalInformationBinding(@NonNull LinearLayout rootView,
            @NonNull TextView legalInformationTextView) {
        this.rootView = rootView;
        this.legalInformationTextView = legalInformationTextView;
    }

    @Override
    @NonNull
    public LinearLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static MActivityLegalInformationBinding inflate(@NonNull LayoutInflater inflater) {
        // Passes a null parent and false, so the result is a detached root without parent-derived
        // layout params.
        return inflate(inflater, null, false);
    }

    @NonNull
    public static MActivityLegalInformationBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        // Inflated unattached so the returned view is the layout root. When attachToParent is
        // true, parent must be non-null for the addView call.
        View root = inflater.inflate(R.layout.m_activity_legal_information, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static MActivityLegalInformationBinding bind(@NonNull View rootView) {
        int id;
        missingId: {
            id = R.id.legalInformationTextView;
            // This is the only lookup that can fail, so any thrown message names
            // legalInformationTextView.
            TextView legalInformationTextView = (TextView) ViewBindings.findChildViewById(id, rootView);
            if (legalInformationTextView == null) {
                break missingId;
            }

            // The cast means bind accepts only a LinearLayout root; any other type throws
            // ClassCastException.
            return new MActivityLegalInformationBinding((LinearLayout) rootView,
                    legalInformationTextView);
        }
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
