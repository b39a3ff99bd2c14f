/*
 * Gives typed access to the page number and title labels of the m_toc_entry layout. The inflate
 * overloads build the tree and pass it to bind, which finds both labels in order and fails with
 * the id of the first one missing. bind also works alone on a tree inflated elsewhere.
 */
package fi.selbenix.maggio.library.standalone.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import fi.selbenix.maggio.library.standalone.R;

import androidx.viewbinding.ViewBindings;

public final class MTocEntryBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView mTocEntryPageNumberLabel;

  @NonNull
  public final TextView mTocEntryTitleLabel;

  /**
   * Only stores the views, because bind, its sole caller, has already done every null check.
   */
  private MTocEntryBinding(@NonNull LinearLayout rootView,
      @NonNull TextView mTocEntryPageNumberLabel, @NonNull TextView mTocEntryTitleLabel) {
    this.rootView = rootView;
    this.mTocEntryPageNumberLabel = mTocEntryPageNumberLabel;
    this.mTocEntryTitleLabel = mTocEntryTitleLabel;
  }

  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static MTocEntryBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static MTocEntryBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.m_toc_entry, parent, false);
    // Attachment happens here rather than in the inflater, so the method still gets the entry root
    // back and can bind it.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static MTocEntryBinding bind(@NonNull View rootView) {
    // Each lookup records its id so a missing view can be named in the error.
    int id;
    missingId: {
      id = R.id.m_toc_entry_page_number_label;
      TextView mTocEntryPageNumberLabel = (TextView) ViewBindings.findChildViewById(id, rootView);
      if (mTocEntryPageNumberLabel == null) {
        break missingId;
      }

      // Reached only when the page number label was found. If both labels are missing, the error
      // names the page number label, since it is checked first.
      id = R.id.m_toc_entry_title_label;
      TextView mTocEntryTitleLabel = (TextView) ViewBindings.findChildViewById(id, rootView);
      if (mTocEntryTitleLabel == null) {
        break missingId;
      }

      return new MTocEntryBinding((LinearLayout) rootView, mTocEntryPageNumberLabel,
          mTocEntryTitleLabel);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }

  public View getRoot_2() {
    return getRoot();
  }
}
