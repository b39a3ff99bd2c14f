/*
 * Gives typed access to the title label of the m_tab_entry layout, which has a LinearLayout root.
 * Inflation hands the new tree to bind, which needs the label to be present and otherwise throws
 * an exception naming its id.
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

public final class MTabEntryBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView mTabEntryTitleLabel;

  private MTabEntryBinding(@NonNull LinearLayout rootView,
      @NonNull TextView mTabEntryTitleLabel) {
    this.rootView = rootView;
    this.mTabEntryTitleLabel = mTabEntryTitleLabel;
  }

  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static MTabEntryBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates with no parent, so the root gets default layout params and stays detached until a
    // caller adds it.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static MTabEntryBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.m_tab_entry, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static MTabEntryBinding bind(@NonNull View rootView) {
    // Each lookup records its id so a missing view can be named in the error.
    int id;
    missingId: {
      id = R.id.m_tab_entry_title_label;
      // The cast assumes the m_tab_entry_title_label child is a TextView; any other view type
      // throws ClassCastException here.
      TextView mTabEntryTitleLabel = (TextView) ViewBindings.findChildViewById(id, rootView);
      if (mTabEntryTitleLabel == null) {
        break missingId;
      }

      // The root must itself be a LinearLayout, which this cast checks.
      return new MTabEntryBinding((LinearLayout) rootView, mTabEntryTitleLabel);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }

  public View getRoot_2() {
    return getRoot();
  }
}
