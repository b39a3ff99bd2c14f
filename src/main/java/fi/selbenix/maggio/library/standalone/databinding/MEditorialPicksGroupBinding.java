/*
 * Binds the m_editorial_picks_group layout, whose root is the custom EditorialPicksGroupView and
 * whose one required child is an androidx GridLayout. inflate builds the tree and passes it to
 * bind. bind resolves the grid and fails with a NullPointerException naming its id if the grid is
 * absent.
 */
package fi.selbenix.maggio.library.standalone.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.gridlayout.widget.GridLayout;
import androidx.viewbinding.ViewBinding;

import fi.selbenix.maggio.library.standalone.R;
import fi.selbenix.maggio.library.ui.view.EditorialPicksGroupView;

import androidx.viewbinding.ViewBindings;

public final class MEditorialPicksGroupBinding implements ViewBinding {
  /**
   * Typed as the custom view, so getRoot returns it without the caller casting.
   */
  @NonNull
  private final EditorialPicksGroupView rootView;

  @NonNull
  public final GridLayout mEditorialPicksGroupGrid;

  private MEditorialPicksGroupBinding(@NonNull EditorialPicksGroupView rootView,
      @NonNull GridLayout mEditorialPicksGroupGrid) {
    this.rootView = rootView;
    this.mEditorialPicksGroupGrid = mEditorialPicksGroupGrid;
  }

  @Override
  @NonNull
  public EditorialPicksGroupView getRoot() {
    return rootView;
  }

  @NonNull
  public static MEditorialPicksGroupBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static MEditorialPicksGroupBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflated against the parent for layout params only; the optional attach below requires a
    // non-null parent.
    View root = inflater.inflate(R.layout.m_editorial_picks_group, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static MEditorialPicksGroupBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      id = R.id.m_editorial_picks_group_grid;
      GridLayout mEditorialPicksGroupGrid = (GridLayout) ViewBindings.findChildViewById(id, rootView);
      if (mEditorialPicksGroupGrid == null) {
        break missingId;
      }

      // The cast throws ClassCastException when bind is given a root that is not an
      // EditorialPicksGroupView.
      return new MEditorialPicksGroupBinding((EditorialPicksGroupView) rootView,
          mEditorialPicksGroupGrid);
    }
    // With a single lookup, id can only be R.id.m_editorial_picks_group_grid here.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
