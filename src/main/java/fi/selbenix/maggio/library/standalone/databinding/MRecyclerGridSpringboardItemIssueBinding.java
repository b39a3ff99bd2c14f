/*
 * Holds typed references to the m_recycler_grid_springboard_item_issue layout. It uses the same
 * field names, view types and ids as MRecyclerGridItemIssueBinding, but it is a separate class
 * whose only common supertype with that one is ViewBinding. inflate creates the tree and passes
 * its root to bind. bind casts the FrameLayout root and resolves the seven children by id in field
 * order. It returns a binding with every field set or throws a NullPointerException that names the
 * first id it did not find.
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

public final class MRecyclerGridSpringboardItemIssueBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  /**
   * Refers to the same view as the root, not to a child found by id.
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
   * androidx.core's ContentLoadingProgressBar. The cast in bind fails if the layout declares a
   * different progress class.
   */
  @NonNull
  public final ContentLoadingProgressBar mProgress;

  @NonNull
  public final TextView mProgressText;

  @NonNull
  public final LinearLayout mSelectedIssueOverlay;

  private MRecyclerGridSpringboardItemIssueBinding(@NonNull FrameLayout rootView,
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
  public static MRecyclerGridSpringboardItemIssueBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static MRecyclerGridSpringboardItemIssueBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater always returns the springboard item's root because attach is false. When
    // attachToParent is true, parent must be non-null for addView.
    View root = inflater.inflate(R.layout.m_recycler_grid_springboard_item_issue, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static MRecyclerGridSpringboardItemIssueBinding bind(@NonNull View rootView) {
    // Remains set to the id being looked up when the block is left, so the exception can name it.
    int id;
    missingId: {
      // The root is cast before any lookup, so a root that is not a FrameLayout throws
      // ClassCastException ahead of any missing-view report. The root is not searched by id,
      // because findChildViewById only looks beneath it.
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

      // The container and the progress bar itself are separate ids, and both are required.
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

      // rootView is passed as both rootView and mCardViewWrapper, so the two fields are the same
      // object.
      return new MRecyclerGridSpringboardItemIssueBinding((FrameLayout) rootView, mCardViewWrapper,
          mImage, mInfoArea, mIssueLoadingProgress, mName, mProgress, mProgressText,
          mSelectedIssueOverlay);
    }
    // Only the first missing id is reported. For example, if m_name and m_progress_text were both
    // absent, the fourth check breaks with id = R.id.m_name, and the message ends with id/m_name.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
