/*
 * Holds typed references to the m_recycler_grid_item_issue layout: a FrameLayout root containing
 * an image, an info area, a loading overlay, a name, a progress bar with its text, and a
 * selected-issue overlay. inflate creates the tree and hands its root to bind. bind casts the root
 * once and resolves the seven children by id in field order. It returns a complete binding or
 * throws a NullPointerException that names the first id it could not find.
 */
package fi.selbenix.maggio.library.standalone.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.widget.ContentLoadingProgressBar;
import androidx.viewbinding.ViewBinding;

import fi.selbenix.maggio.library.standalone.R;

import androidx.viewbinding.ViewBindings;

public final class MRecyclerGridItemIssueBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  /**
   * The same object as the root, exposed under a second name. It is not a separate child view.
   */
  @NonNull
  public final FrameLayout mCardViewWrapper;

  @NonNull
  public final ImageView mImage;

  @NonNull
  public final RelativeLayout mInfoArea;

  @NonNull
  public final FrameLayout mIssueLoadingProgress;

  @NonNull
  public final TextView mName;

  /**
   * androidx.core's ContentLoadingProgressBar. The cast in bind fails if the layout uses a plain
   * ProgressBar.
   */
  @NonNull
  public final ContentLoadingProgressBar mProgress;

  @NonNull
  public final TextView mProgressText;

  @NonNull
  public final LinearLayout mSelectedIssueOverlay;

  private MRecyclerGridItemIssueBinding(@NonNull FrameLayout rootView,
      @NonNull FrameLayout mCardViewWrapper, @NonNull ImageView mImage,
      @NonNull RelativeLayout mInfoArea, @NonNull FrameLayout mIssueLoadingProgress,
      @NonNull TextView mName, @NonNull ContentLoadingProgressBar mProgress,
      @NonNull TextView mProgressText, @NonNull LinearLayout mSelectedIssueOverlay) {
    this.rootView = rootView;
    this.mCardViewWrapper = mCardViewWrapper;
    this.mImage = mImage;
    this.mInfoArea = mInfoArea;
    this.mIssueLoadingProgress = mIssueLoadingProgress;
    this.mName = mName;
    this.mProgress = mProgress;
    this.mProgressText = mProgressText;
    this.mSelectedIssueOverlay = mSelectedIssueOverlay;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static MRecyclerGridItemIssueBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static MRecyclerGridItemIssueBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attachment is always off for the inflater, so it returns the item's FrameLayout root. A true
    // attachToParent requires a non-null parent for addView.
    View root = inflater.inflate(R.layout.m_recycler_grid_item_issue, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static MRecyclerGridItemIssueBinding bind(@NonNull View rootView) {
    // Declared outside the labeled block so that after a break it still names the lookup that
    // failed.
    int id;
    missingId: {
      // The root is cast here before any lookup, because the wrapper is the root itself. A root
      // that is not a FrameLayout therefore throws ClassCastException before any missing child can
      // be reported.
      FrameLayout mCardViewWrapper = (FrameLayout) rootView;

      id = R.id.m_image;
      ImageView mImage = (ImageView) ViewBindings.findChildViewById(id, rootView);
      if (mImage == null) {
        break missingId;
      }

      id = R.id.m_info_area;
      RelativeLayout mInfoArea = (RelativeLayout) ViewBindings.findChildViewById(id, rootView);
      if (mInfoArea == null) {
        break missingId;
      }

      id = R.id.m_issue_loading_progress;
      // The loading-progress container and the progress bar below have separate ids, and each must
      // exist.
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
      ContentLoadingProgressBar mProgress =
          (ContentLoadingProgressBar) ViewBindings.findChildViewById(id, rootView);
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

      // rootView fills both the rootView and mCardViewWrapper parameters, so both fields refer to
      // one view.
      return new MRecyclerGridItemIssueBinding((FrameLayout) rootView, mCardViewWrapper, mImage,
          mInfoArea, mIssueLoadingProgress, mName, mProgress, mProgressText, mSelectedIssueOverlay);
    }
    // For example, if every view but m_progress exists, the first four lookups pass and the fifth
    // breaks with id = R.id.m_progress. The message then ends with id/m_progress.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
