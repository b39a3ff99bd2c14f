/*
 * Binds a details screen whose layout is inflated straight into a caller-supplied parent. It
 * collects thirteen child views into final fields: a scroll container, an image, name and
 * description texts, a busy overlay, a purchases card and a sign-in card. Callers either use
 * inflate, which inflates into the parent and then binds that parent, or call bind on a hierarchy
 * that already contains the layout. bind looks up each view by id in a fixed order and builds the
 * binding only when every lookup succeeds. Otherwise it throws, naming the first missing id.
 */
package fi.selbenix.maggio.library.standalone.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import fi.selbenix.maggio.library.standalone.R;

import androidx.viewbinding.ViewBindings;

public final class MActivityDetailsBinding implements ViewBinding {
    /**
     * Typed as a plain View because bind accepts any view as root. After inflate it is the parent
     * the layout was added to, not a view created from the layout.
     */
    @NonNull
    private final View rootView;

    /**
     * Every view field is public and final and is set once by the private constructor, so each
     * stays non-null for the life of the binding.
     */
    @NonNull
    public final ScrollView containerView;

    @NonNull
    public final ImageView mImage;

    @NonNull
    public final LinearLayout mIssueView;

    @NonNull
    public final TextView mName;

    @NonNull
    public final FrameLayout mViewDetailBusyView;

    @NonNull
    public final TextView mViewDetailDescriptionText;

    @NonNull
    public final TextView mViewDetailPurchasesDescriptionText;

    @NonNull
    public final FrameLayout purchasesCardView;

    @NonNull
    public final LinearLayout purchasesLayout;

    @NonNull
    public final TextView purchasesTitle;

    @NonNull
    public final Button signInButton;

    @NonNull
    public final FrameLayout signInCardView;

    @NonNull
    public final TextView signInTitle;

    /**
     * Private, so the only way to get an instance is through bind, which has already checked that
     * every argument was found.
     */
    private MActivityDetailsBinding(@NonNull View rootView, @NonNull ScrollView containerView,
            @NonNull ImageView mImage, @NonNull LinearLayout mIssueView, @NonNull TextView mName,
            @NonNull FrameLayout mViewDetailBusyView, @NonNull TextView mViewDetailDescriptionText,
            @NonNull TextView mViewDetailPurchasesDescriptionText,
            @NonNull FrameLayout purchasesCardView, @NonNull LinearLayout purchasesLayout,
            @NonNull TextView purchasesTitle, @NonNull Button signInButton,
            @NonNull FrameLayout signInCardView, @NonNull TextView signInTitle) {
        this.rootView = rootView;
        this.containerView = containerView;
        this.mImage = mImage;
        this.mIssueView = mIssueView;
        this.mName = mName;
        this.mViewDetailBusyView = mViewDetailBusyView;
        this.mViewDetailDescriptionText = mViewDetailDescriptionText;
        this.mViewDetailPurchasesDescriptionText = mViewDetailPurchasesDescriptionText;
        this.purchasesCardView = purchasesCardView;
        this.purchasesLayout = purchasesLayout;
        this.purchasesTitle = purchasesTitle;
        this.signInButton = signInButton;
        this.signInCardView = signInCardView;
        this.signInTitle = signInTitle;
    }

    @Override
    @NonNull
    public View getRoot() {
        return rootView;
    }

    /**
     * Unlike the other bindings, there is no parentless overload and no attach flag: the layout
     * always goes into the given parent.
     */
    @NonNull
    public static MActivityDetailsBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent) {
        // Checked up front because the two-argument LayoutInflater.inflate only attaches to a
        // non-null parent, and bind needs that parent as its root.
        if (parent == null) {
            throw new NullPointerException("parent");
        }
        // The two-argument inflate adds the inflated views to parent and returns parent, so its
        // return value is not needed and parent itself is bound next.
        inflater.inflate(R.layout.m_activity_details, parent);
        // Binding the parent means ids are searched among all of parent's children, not only the
        // ones just inflated.
        return bind(parent);
    }

    @NonNull
    public static MActivityDetailsBinding bind(@NonNull View rootView) {
        // id always holds the id of the latest lookup, so when the labelled block is left by break
        // it names the view that was not found. If several are absent, only the first in this
        // order is reported.
        int id;
        missingId: {
            id = R.id.container_view;
            // Each cast assumes the layout declares this id on a view of this type. A view of
            // another type fails with ClassCastException rather than with the missing-view
            // message.
            ScrollView containerView = (ScrollView) ViewBindings.findChildViewById(id, rootView);
            if (containerView == null) {
                break missingId;
            }

            id = R.id.m_image;
            ImageView mImage = (ImageView) ViewBindings.findChildViewById(id, rootView);
            if (mImage == null) {
                break missingId;
            }

            id = R.id.m_issue_view;
            LinearLayout mIssueView = (LinearLayout) ViewBindings.findChildViewById(id, rootView);
            if (mIssueView == null) {
                break missingId;
            }

            id = R.id.m_name;
            TextView mName = (TextView) ViewBindings.findChildViewById(id, rootView);
            if (mName == null) {
                break missingId;
            }

            id = R.id.m_view_detail_busy_view;
            FrameLayout mViewDetailBusyView = (FrameLayout) ViewBindings.findChildViewById(id, rootView);
            if (mViewDetailBusyView == null) {
                break missingId;
            }

            id = R.id.m_view_detail_description_text;
            TextView mViewDetailDescriptionText = (TextView) ViewBindings.findChildViewById(id, rootView);
            if (mViewDetailDescriptionText == null) {
                break missingId;
            }

            id = R.id.m_view_detail_purchases_description_text;
            TextView mViewDetailPurchasesDescriptionText = (TextView) ViewBindings.findChildViewById(id, rootView);
            if (mViewDetailPurchasesDescriptionText == null) {
                break missingId;
            }

            id = R.id.purchases_card_view;
            FrameLayout purchasesCardView = (FrameLayout) ViewBindings.findChildViewById(id, rootView);
            if (purchasesCardView == null) {
                break missingId;
            }

            id = R.id.purchases_layout;
            LinearLayout purchasesLayout = (LinearLayout) ViewBindings.findChildViewById(id, rootView);
            if (purchasesLayout == null) {
                break missingId;
            }

            id = R.id.purchases_title;
            TextView purchasesTitle = (TextView) ViewBindings.findChildViewById(id, rootView);
            if (purchasesTitle == null) {
                break missingId;
            }

            id = R.id.sign_in_button;
            Button signInButton = (Button) ViewBindings.findChildViewById(id, rootView);
            if (signInButton == null) {
                break missingId;
            }

            id = R.id.sign_in_card_view;
            FrameLayout signInCardView = (FrameLayout) ViewBindings.findChildViewById(id, rootView);
            if (signInCardView == null) {
                break missingId;
            }

            id = R.id.sign_in_title;
            TextView signInTitle = (TextView) ViewBindings.findChildViewById(id, rootView);
            if (signInTitle == null) {
                break missingId;
            }

            // Reached only when all thirteen lookups returned non-null views.
            return new MActivityDetailsBinding(rootView, containerView, mImage, mIssueView, mName,
                    mViewDetailBusyView, mViewDetailDescriptionText,
                    mViewDetailPurchasesDescriptionText, purchasesCardView, purchasesLayout,
                    purchasesTitle, signInButton, signInCardView, signInTitle);
        }
        // Turns the numeric id into its full resource name for the message. For example, if only
        // the last lookup failed, the name ends in id/sign_in_title.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
