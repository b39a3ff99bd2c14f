/*
 * Holds a typed reference to the single text view of the m_recycler_grid_group_separator layout,
 * whose root is a LinearLayout. inflate creates the view and passes its root to bind, which
 * returns the binding or throws a NullPointerException naming the missing id.
 */
package fi.selbenix.maggio.library.standalone.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import fi.selbenix.maggio.library.standalone.R;

import androidx.viewbinding.ViewBindings;

public final class MRecyclerGridGroupSeparatorBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView mGroupSeparatorText;

  private MRecyclerGridGroupSeparatorBinding(@NonNull LinearLayout rootView,
      @NonNull TextView mGroupSeparatorText) {
    this.rootView = rootView;
    this.mGroupSeparatorText = mGroupSeparatorText;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static MRecyclerGridGroupSeparatorBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static MRecyclerGridGroupSeparatorBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater never attaches, so it returns the separator root. A true attachToParent
    // requires a non-null parent.
    View root = inflater.inflate(R.layout.m_recycler_grid_group_separator, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static MRecyclerGridGroupSeparatorBinding bind(@NonNull View rootView) {
    // With only one view to find, the check throws inline instead of using a labeled block.
    int id = R.id.m_group_separator_text;
    TextView mGroupSeparatorText = (TextView) ViewBindings.findChildViewById(id, rootView);
    if (mGroupSeparatorText == null) {
      String missingId = rootView.getResources().getResourceName(id);
      throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
    // Reached only after the text view is found. If the root is not a LinearLayout, this cast
    // throws ClassCastException.
    return new MRecyclerGridGroupSeparatorBinding((LinearLayout) rootView, mGroupSeparatorText);
  }
}
