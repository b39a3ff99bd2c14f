/*
 * Binds the app bar tab-bar layout, a LinearLayout root holding two logo images, seven image
 * buttons (back, bookmark, downloads, notifications, search, settings, share), a title text and a
 * miniplayer container. inflate creates the hierarchy unattached, adds it to a parent only when
 * asked, and passes the root to bind. bind checks each child by id in a fixed order and reuses the
 * root itself as the tab-bar content field. It returns the binding only when all eleven lookups
 * succeed; otherwise it throws with the resource name of the first missing id.
 */
package fi.selbenix.maggio.library.standalone.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import fi.selbenix.maggio.library.standalone.R;

import androidx.viewbinding.ViewBindings;

public final class MButtonsTabbarContentBinding implements ViewBinding {
    @NonNull
    private final LinearLayout rootView;

    /**
     * mAppLogo and mCenteredAppLogo are separate ImageViews with distinct ids, and both must be
     * present in the layout for bind to succeed.
     */
    @NonNull
    public final ImageView mAppLogo;

    /**
     * Each of the seven appbar buttons is an ImageButton with its own id, and all seven are
     * required.
     */
    @NonNull
    public final ImageButton mAppbarBackButton;

    @NonNull
    public final ImageButton mAppbarBookmarkButton;

    @NonNull
    public final ImageButton mAppbarDownloadsButton;

    @NonNull
    public final ImageButton mAppbarNotificationsButton;

    @NonNull
    public final ImageButton mAppbarSearchButton;

    @NonNull
    public final ImageButton mAppbarSettingsButton;

    @NonNull
    public final ImageButton mAppbarShareButton;

    @NonNull
    public final TextView mAppbarTitle;

    @NonNull
    public final ImageView mCenteredAppLogo;

    /**
     * The same object as rootView; it is taken from the root rather than looked up by id.
     */
    @NonNull
    public final LinearLayout mTabbarContent;

    /**
     * A LinearLayout found by id; its own children are not bound here.
     */
    @NonNull
    public final LinearLayout mTopBarMiniplayerContainer;

    /**
     * Private; instances come only from bind after every lookup succeeded.
     */
    private MButtonsTabbarContentBinding(@NonNull LinearLayout rootView,
            @NonNull ImageView mAppLogo, @NonNull ImageButton mAppbarBackButton,
            @NonNull ImageButton mAppbarBookmarkButton,
            @NonNull ImageButton mAppbarDownloadsButton,
            @NonNull ImageButton mAppbarNotificationsButton,
            @NonNull ImageButton mAppbarSearchButton, @NonNull ImageButton mAppbarSettingsButton,
            @NonNull ImageButton mAppbarShareButton, @NonNull TextView mAppbarTitle,
            @NonNull ImageView mCenteredAppLogo, @NonNull LinearLayout mTabbarContent,
            @NonNull LinearLayout mTopBarMiniplayerContainer) {
        this.rootView = rootView;
        this.mAppLogo = mAppLogo;
        this.mAppbarBackButton = mAppbarBackButton;
        this.mAppbarBookmarkButton = mAppbarBookmarkButton;
        this.mAppbarDownloadsButton = mAppbarDownloadsButton;
        this.mAppbarNotificationsButton = mAppbarNotificationsButton;
        this.mAppbarSearchButton = mAppbarSearchButton;
        this.mAppbarSettingsButton = mAppbarSettingsButton;
        this.mAppbarShareButton = mAppbarShareButton;
        this.mAppbarTitle = mAppbarTitle;
        this.mCenteredAppLogo = mCenteredAppLogo;
        this.mTabbarContent = mTabbarContent;
        this.mTopBarMiniplayerContainer = mTopBarMiniplayerContainer;
    }

    @Override
    @NonNull
    public LinearLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static MButtonsTabbarContentBinding inflate(@NonNull LayoutInflater inflater) {
        // Uses a null parent and no attachment, giving a detached root without container layout
        // params.
        return inflate(inflater, null, false);
    }

    @NonNull
    public static MButtonsTabbarContentBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        // Inflates unattached so the returned view is the root LinearLayout. When attachToParent
        // is true, parent must be non-null since addView is called on it.
        View root = inflater.inflate(R.layout.m_buttons_tabbar_content, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static MButtonsTabbarContentBinding bind(@NonNull View rootView) {
        // id records the current lookup. A break leaves it set to the view that was not found, and
        // the error below reports only that first one.
        int id;
        missingId: {
            id = R.id.m_app_logo;
            ImageView mAppLogo = (ImageView) ViewBindings.findChildViewById(id, rootView);
            if (mAppLogo == null) {
                break missingId;
            }

            id = R.id.m_appbar_back_button;
            // Each cast assumes this id is declared on a view of the cast type; a different type
            // throws ClassCastException instead of the missing-view error.
            ImageButton mAppbarBackButton = (ImageButton) ViewBindings.findChildViewById(id, rootView);
            if (mAppbarBackButton == null) {
                break missingId;
            }

            id = R.id.m_appbar_bookmark_button;
            ImageButton mAppbarBookmarkButton = (ImageButton) ViewBindings.findChildViewById(id, rootView);
            if (mAppbarBookmarkButton == null) {
                break missingId;
            }

            id = R.id.m_appbar_downloads_button;
            ImageButton mAppbarDownloadsButton = (ImageButton) ViewBindings.findChildViewById(id, rootView);
            if (mAppbarDownloadsButton == null) {
                break missingId;
            }

            id = R.id.m_appbar_notifications_button;
            ImageButton mAppbarNotificationsButton = (ImageButton) ViewBindings.findChildViewById(id, rootView);
            if (mAppbarNotificationsButton == null) {
                break missingId;
            }

            id = R.id.m_appbar_search_button;
            ImageButton mAppbarSearchButton = (ImageButton) ViewBindings.findChildViewById(id, rootView);
            if (mAppbarSearchButton == null) {
                break missingId;
            }

            id = R.id.m_appbar_settings_button;
            ImageButton mAppbarSettingsButton = (ImageButton) ViewBindings.findChildViewById(id, rootView);
            if (mAppbarSettingsButton == null) {
                break missingId;
            }

            id = R.id.m_appbar_share_button;
            ImageButton mAppbarShareButton = (ImageButton) ViewBindings.findChildViewById(id, rootView);
            if (mAppbarShareButton == null) {
                break missingId;
            }

            id = R.id.m_appbar_title;
            TextView mAppbarTitle = (TextView) ViewBindings.findChildViewById(id, rootView);
            if (mAppbarTitle == null) {
                break missingId;
            }

            id = R.id.m_centered_app_logo;
            ImageView mCenteredAppLogo = (ImageView) ViewBindings.findChildViewById(id, rootView);
            if (mCenteredAppLogo == null) {
                break missingId;
            }

            // The root view is also the tab bar content.
            LinearLayout mTabbarContent = (LinearLayout) rootView;

            // Looked up after the root is taken as tab-bar content. If the root is not a
            // LinearLayout, that cast throws before this lookup runs.
            id = R.id.m_top_bar_miniplayer_container;
            LinearLayout mTopBarMiniplayerContainer = (LinearLayout) ViewBindings.findChildViewById(id, rootView);
            if (mTopBarMiniplayerContainer == null) {
                break missingId;
            }

            // Receives all eleven looked-up views plus the root, which is passed twice, as
            // rootView and as mTabbarContent.
            return new MButtonsTabbarContentBinding((LinearLayout) rootView, mAppLogo,
                    mAppbarBackButton, mAppbarBookmarkButton, mAppbarDownloadsButton,
                    mAppbarNotificationsButton, mAppbarSearchButton, mAppbarSettingsButton,
                    mAppbarShareButton, mAppbarTitle, mCenteredAppLogo, mTabbarContent,
                    mTopBarMiniplayerContainer);
        }
        // Maps the int id back to its resource name. For example, if the miniplayer container was
        // the first missing view, the name ends in id/m_top_bar_miniplayer_container.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
