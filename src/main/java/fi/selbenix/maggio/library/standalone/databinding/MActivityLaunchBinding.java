/*
 * Binds the launch screen layout, a LinearLayout root holding a connection-error text and a
 * progress bar. inflate creates the hierarchy and optionally attaches it, then hands the root to
 * bind. bind looks up both children by id and throws, naming the id, if either is absent.
 */
package fi.selbenix.maggio.library.standalone.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import fi.selbenix.maggio.library.standalone.R;

import androidx.viewbinding.ViewBindings;

public final class MActivityLaunchBinding implements ViewBinding {
    @NonNull
    private final LinearLayout rootView;

    @NonNull
    public final TextView launchActivityConnectionError;

    @NonNull
    public final ProgressBar launchActivityProgressBar;

    private MActivityLaunchBinding(@NonNull LinearLayout rootView,
            @NonNull TextView launchActivityConnectionError,
            @NonNull ProgressBar launchActivityProgressBar) {
        this.rootView = rootView;
        this.launchActivityConnectionError = launchActivityConnectionError;
        this.launchActivityProgressBar = launchActivityProgressBar;
    }

    @Override
    @NonNull
    public LinearLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static MActivityLaunchBinding inflate(@NonNull LayoutInflater inflater) {
        // Inflating without a parent leaves the root detached and without layout params derived
        // from a container.
        return inflate(inflater, null, false);
    }

    @NonNull
    public static MActivityLaunchBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        // attachToRoot is always false here, so inflate returns the new root rather than the
        // parent; attaching is done separately below.
        View root = inflater.inflate(R.layout.m_activity_launch, parent, false);
        // parent must be non-null whenever attachToParent is true, because addView is called on
        // it.
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static MActivityLaunchBinding bind(@NonNull View rootView) {
        // id tracks the current lookup, so the error after the block names whichever of the two
        // views was missing first.
        int id;
        missingId: {
            id = R.id.launch_activity_connection_error;
            TextView launchActivityConnectionError = (TextView) ViewBindings.findChildViewById(id, rootView);
            if (launchActivityConnectionError == null) {
                break missingId;
            }

            id = R.id.launch_activity_progress_bar;
            ProgressBar launchActivityProgressBar = (ProgressBar) ViewBindings.findChildViewById(id, rootView);
            if (launchActivityProgressBar == null) {
                break missingId;
            }

            // The cast requires the view passed to bind to be a LinearLayout; any other root
            // throws ClassCastException even after both children were found.
            return new MActivityLaunchBinding((LinearLayout) rootView,
                    launchActivityConnectionError, launchActivityProgressBar);
        }
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
