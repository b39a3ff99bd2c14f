/*
 * Binds the m_editions_section_header layout, giving typed access to its indicator image and title
 * text under a LinearLayout root. inflate builds the tree and passes it to bind. bind finds both
 * children by id and throws a NullPointerException naming the first one missing. It is the only
 * caller of the private constructor, so any instance holds both views.
 */
package fi.selbenix.maggio.library.standalone.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import fi.selbenix.maggio.library.standalone.R;

import androidx.viewbinding.ViewBindings;

public final class MEditionsSectionHeaderBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageView mSectionIndicator;

  @NonNull
  public final TextView mSectionTitle;

  private MEditionsSectionHeaderBinding(@NonNull LinearLayout rootView,
      @NonNull ImageView mSectionIndicator, @NonNull TextView mSectionTitle) {
    this.rootView = rootView;
    this.mSectionIndicator = mSectionIndicator;
    this.mSectionTitle = mSectionTitle;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static MEditionsSectionHeaderBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static MEditionsSectionHeaderBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflates with the parent's layout params but never attaches here; the explicit addView below
    // does that, and only when a non-null parent is given.
    View root = inflater.inflate(R.layout.m_editions_section_header, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static MEditionsSectionHeaderBinding bind(@NonNull View rootView) {
    // Updated before each lookup so the exception names the view that was not found.
    int id;
    missingId: {
      id = R.id.m_section_indicator;
      ImageView mSectionIndicator = (ImageView) ViewBindings.findChildViewById(id, rootView);
      if (mSectionIndicator == null) {
        break missingId;
      }

      id = R.id.m_section_title;
      TextView mSectionTitle = (TextView) ViewBindings.findChildViewById(id, rootView);
      if (mSectionTitle == null) {
        break missingId;
      }

      // The cast throws ClassCastException if the layout root is not a LinearLayout.
      return new MEditionsSectionHeaderBinding((LinearLayout) rootView, mSectionIndicator,
          mSectionTitle);
    }
    // If the indicator is found but the title is absent, id is R.id.m_section_title at this point,
    // and that resource name goes into the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
