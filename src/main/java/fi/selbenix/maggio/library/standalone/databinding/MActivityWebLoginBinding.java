/*
 * Binds the web login layout, a LinearLayout root holding a single WebView. inflate creates and
 * optionally attaches the root. bind then finds the WebView by id and wraps both, or throws naming
 * the missing id.
 */
package fi.selbenix.maggio.library.standalone.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import fi.selbenix.maggio.library.standalone.R;

import androidx.viewbinding.ViewBindings;

public final class MActivityWebLoginBinding implements ViewBinding {
    @NonNull
    private final LinearLayout rootView;

    /**
     * The WebView is exposed as is; the binding does no configuration or loading, leaving that to
     * callers.
     */
    @NonNull
    public final WebView loginWebView;

    private MActivityWebLoginBinding(@NonNull LinearLayout rootView,
            @NonNull WebView loginWebView) {
        this.rootView = rootView;
        this.loginWebView = loginWebView;
    }

    @Override
    @NonNull
    public LinearLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static MActivityWebLoginBinding inflate(@NonNull LayoutInflater inflater) {
        // A null parent and false give a detached root with no container layout params.
        return inflate(inflater, null, false);
    }

    @NonNull
    public static MActivityWebLoginBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        // Always inflated unattached so root is the LinearLayout itself. A true attachToParent
        // then needs a non-null parent for addView.
        View root = inflater.inflate(R.layout.m_activity_web_login, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static MActivityWebLoginBinding bind(@NonNull View rootView) {
        int id;
        missingId: {
            id = R.id.login_web_view;
            WebView loginWebView = (WebView) ViewBindings.findChildViewById(id, rootView);
            if (loginWebView == null) {
                break missingId;
            }

            // The root cast means bind only accepts a LinearLayout; anything else throws
            // ClassCastException.
            return new MActivityWebLoginBinding((LinearLayout) rootView, loginWebView);
        }
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
