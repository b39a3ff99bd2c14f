/*
 * Gives typed access to the single text view of the m_springboard_group_separator layout, whose
 * root must be a LinearLayout. The inflate overloads create the view tree and pass it to bind,
 * which finds the text child and builds the binding. bind also works alone on a tree inflated
 * elsewhere.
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

public final class MSpringboardGroupSeparatorBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView mGroupSeparatorText;

  private MSpringboardGroupSeparatorBinding(@NonNull LinearLayout rootView,
      @NonNull TextView mGroupSeparatorText) {
    this.rootView = rootView;
    this.mGroupSeparatorText = mGroupSeparatorText;
  }

  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static MSpringboardGroupSeparatorBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static MSpringboardGroupSeparatorBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The false flag keeps the inflater returning the separator root rather than parent, while
    // parent still supplies its layout params. bind needs that root to search.
    View root = inflater.inflate(R.layout.m_springboard_group_separator, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static MSpringboardGroupSeparatorBinding bind(@NonNull View rootView) {
    // Each lookup records its id so a missing view can be named in the error.
    int id;
    // The success path returns from inside the block, so the exception code below runs only when
    // the text view is absent.
    missingId: {
      id = R.id.m_group_separator_text;
      TextView mGroupSeparatorText = (TextView) ViewBindings.findChildViewById(id, rootView);
      if (mGroupSeparatorText == null) {
        break missingId;
      }

      // Throws ClassCastException if the root is not a LinearLayout, even when the child was
      // found.
      return new MSpringboardGroupSeparatorBinding((LinearLayout) rootView, mGroupSeparatorText);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }

  public View getRoot_2() {
    return getRoot();
  }
}
