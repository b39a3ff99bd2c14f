/*
 * Binds the articles top bar layout, whose LinearLayout root doubles as the bar container and
 * holds back, close and share buttons plus a title text. inflate inflates unattached, optionally
 * adds the root to a parent, and passes it to bind. bind reuses the root as the container field,
 * then looks up the four children by id in order. It returns the binding once all are present, or
 * throws with the first missing id's resource name.
 */
package fi.selbenix.maggio.library.standalone.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import fi.selbenix.maggio.library.standalone.R;

import androidx.viewbinding.ViewBindings;

public final class MArticlesTopBarContentBinding implements ViewBinding {
    @NonNull
    private final LinearLayout rootView;

    /**
     * Refers to the same object as rootView, so work done through either field acts on one view.
     */
    @NonNull
    public final LinearLayout mArticlesTopBarContainer;

    @NonNull
    public final ImageButton mArticlesTopScrollBarBackButton;

    /**
     * Typed as Button, while the back and share controls are ImageButtons.
     */
    @NonNull
    public final Button mArticlesTopScrollBarCloseButton;

    @NonNull
    public final ImageButton mArticlesTopScrollBarShareArticleButton;

    @NonNull
    public final TextView mArticlesTopScrollBarTitle;

    private MArticlesTopBarContentBinding(@NonNull LinearLayout rootView,
            @NonNull LinearLayout mArticlesTopBarContainer,
            @NonNull ImageButton mArticlesTopScrollBarBackButton,
            @NonNull Button mArticlesTopScrollBarCloseButton,
            @NonNull ImageButton mArticlesTopScrollBarShareArticleButton,
            @NonNull TextView mArticlesTopScrollBarTitle) {
        this.rootView = rootView;
        this.mArticlesTopBarContainer = mArticlesTopBarContainer;
        this.mArticlesTopScrollBarBackButton = mArticlesTopScrollBarBackButton;
        this.mArticlesTopScrollBarCloseButton = mArticlesTopScrollBarCloseButton;
        this.mArticlesTopScrollBarShareArticleButton = mArticlesTopScrollBarShareArticleButton;
        this.mArticlesTopScrollBarTitle = mArticlesTopScrollBarTitle;
    }

    @Override
    @NonNull
    public LinearLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static MArticlesTopBarContentBinding inflate(@NonNull LayoutInflater inflater) {
        // Null parent and false give a detached root.
        return inflate(inflater, null, false);
    }

    @NonNull
    public static MArticlesTopBarContentBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        // false makes inflate return the layout root, which bind needs as the container. Attaching
        // happens afterwards, and only when asked.
        View root = inflater.inflate(R.layout.m_articles_top_bar_content, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static MArticlesTopBarContentBinding bind(@NonNull View rootView) {
        // The container is not found by id, so it can never be the cause of the missing-view
        // error. A root that is not a LinearLayout throws ClassCastException before any lookup
        // runs.
        int id;
        missingId: {
            // The root view is also the top bar container.
            LinearLayout mArticlesTopBarContainer = (LinearLayout) rootView;

            id = R.id.m_articles_top_scroll_bar_back_button;
            ImageButton mArticlesTopScrollBarBackButton = (ImageButton) ViewBindings.findChildViewById(id, rootView);
            if (mArticlesTopScrollBarBackButton == null) {
                break missingId;
            }

            id = R.id.m_articles_top_scroll_bar_close_button;
            Button mArticlesTopScrollBarCloseButton = (Button) ViewBindings.findChildViewById(id, rootView);
            if (mArticlesTopScrollBarCloseButton == null) {
                break missingId;
            }

            id = R.id.m_articles_top_scroll_bar_share_article_button;
            ImageButton mArticlesTopScrollBarShareArticleButton = (ImageButton) ViewBindings.findChildViewById(id, rootView);
            if (mArticlesTopScrollBarShareArticleButton == null) {
                break missingId;
            }

            id = R.id.m_articles_top_scroll_bar_title;
            TextView mArticlesTopScrollBarTitle = (TextView) ViewBindings.findChildViewById(id, rootView);
            if (mArticlesTopScrollBarTitle == null) {
                break missingId;
            }

            // rootView is passed twice, once as the root and once as the container.
            return new MArticlesTopBarContentBinding((LinearLayout) rootView,
                    mArticlesTopBarContainer, mArticlesTopScrollBarBackButton,
                    mArticlesTopScrollBarCloseButton, mArticlesTopScrollBarShareArticleButton,
                    mArticlesTopScrollBarTitle);
        }
        // Only the four looked-up ids can appear in this message; the first missing one in lookup
        // order is reported.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
