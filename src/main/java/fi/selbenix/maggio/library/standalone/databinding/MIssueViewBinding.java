/*
 * Gives typed access to the views of the m_issue_view layout, whose root is a LinearLayout. Both
 * inflate overloads inflate the layout and hand the result to bind, and bind can also be called on
 * a view inflated elsewhere. bind looks up each required child by id in a fixed order. It builds
 * the immutable holder through the private constructor only when every lookup succeeds, and
 * otherwise throws naming the first child it could not find. A returned binding therefore has
 * every field non-null.
 */
package fi.selbenix.maggio.library.standalone.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.widget.ContentLoadingProgressBar;
import androidx.viewbinding.ViewBinding;

import fi.selbenix.maggio.library.standalone.R;

import androidx.viewbinding.ViewBindings;

public final class MIssueViewBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageView mImage;

  @NonNull
  public final FrameLayout mIssueLoadingProgress;

  @NonNull
  public final TextView mName;

  @NonNull
  public final ContentLoadingProgressBar mProgress;

  @NonNull
  public final TextView mProgressText;

  @NonNull
  public final LinearLayout mSelectedIssueOverlay;

  private MIssueViewBinding(@NonNull LinearLayout rootView, @NonNull ImageView mImage,
      @NonNull FrameLayout mIssueLoadingProgress, @NonNull TextView mName,
      @NonNull ContentLoadingProgressBar mProgress, @NonNull TextView mProgressText,
      @NonNull LinearLayout mSelectedIssueOverlay) {
    this.rootView = rootView;
    this.mImage = mImage;
    this.mIssueLoadingProgress = mIssueLoadingProgress;
    this.mName = mName;
    this.mProgress = mProgress;
    this.mProgressText = mProgressText;
    this.mSelectedIssueOverlay = mSelectedIssueOverlay;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static MIssueViewBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static MIssueViewBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The layout is inflated with attachToRoot false so that parent only supplies layout params
    // and the returned view is the layout's own root, not the parent; attaching is then done
    // explicitly below.
    View root = inflater.inflate(R.layout.m_issue_view, parent, false);
    // Attaching requires a non-null parent, because with attachToParent true and parent null this
    // calls addView on null.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static MIssueViewBinding bind(@NonNull View rootView) {
    // id holds the id of the lookup in progress, so after a break it names the view that was not
    // found.
    int id;
    // The block is left either by returning a complete binding or by a break at the first missing
    // view. For example, if both m_name and m_progress are absent, id stays at R.id.m_name and
    // only that one is reported.
    missingId: {
      id = R.id.m_image;
      ImageView mImage = (ImageView) ViewBindings.findChildViewById(id, rootView);
      if (mImage == null) {
        break missingId;
      }

      id = R.id.m_issue_loading_progress;
      FrameLayout mIssueLoadingProgress = (FrameLayout) ViewBindings.findChildViewById(id, rootView);
      if (mIssueLoadingProgress == null) {
        break missingId;
      }

      id = R.id.m_name;
      TextView mName = (TextView) ViewBindings.findChildViewById(id, rootView);
      if (mName == null) {
        break missingId;
      }

      id = R.id.m_progress;
      ContentLoadingProgressBar mProgress = (ContentLoadingProgressBar) ViewBindings.findChildViewById(id, rootView);
      if (mProgress == null) {
        break missingId;
      }

      id = R.id.m_progress_text;
      TextView mProgressText = (TextView) ViewBindings.findChildViewById(id, rootView);
      if (mProgressText == null) {
        break missingId;
      }

      id = R.id.m_selected_issue_overlay;
      LinearLayout mSelectedIssueOverlay = (LinearLayout) ViewBindings.findChildViewById(id, rootView);
      if (mSelectedIssueOverlay == null) {
        break missingId;
      }

      // The root is cast to LinearLayout, so a root of another type fails here with
      // ClassCastException rather than with the missing-view error.
      return new MIssueViewBinding((LinearLayout) rootView, mImage, mIssueLoadingProgress, mName,
          mProgress, mProgressText, mSelectedIssueOverlay);
    }
    // getResourceName turns the numeric id into its package:id/name form, so the message reads
    // like Missing required view with ID: <package>:id/m_name.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
