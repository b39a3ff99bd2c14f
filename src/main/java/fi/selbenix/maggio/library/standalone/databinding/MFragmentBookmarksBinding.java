/*
 * Binds the m_fragment_bookmarks layout, exposing an empty-state text view, a wrapper frame and a
 * RecyclerView grid under a FrameLayout root. inflate builds the tree and passes it to bind. bind
 * looks the three children up in order and throws a NullPointerException naming the first missing
 * id. The private constructor is reached only from bind.
 */
package fi.selbenix.maggio.library.standalone.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;

import fi.selbenix.maggio.library.standalone.R;

import androidx.viewbinding.ViewBindings;

public final class MFragmentBookmarksBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final TextView empty;

  @NonNull
  public final FrameLayout mCardViewWrapper;

  @NonNull
  public final RecyclerView mGrid;

  private MFragmentBookmarksBinding(@NonNull FrameLayout rootView, @NonNull TextView empty,
      @NonNull FrameLayout mCardViewWrapper, @NonNull RecyclerView mGrid) {
    this.rootView = rootView;
    this.empty = empty;
    this.mCardViewWrapper = mCardViewWrapper;
    this.mGrid = mGrid;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static MFragmentBookmarksBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static MFragmentBookmarksBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent supplies layout params without attaching; the addView below runs only when asked,
    // and it needs a non-null parent.
    View root = inflater.inflate(R.layout.m_fragment_bookmarks, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static MFragmentBookmarksBinding bind(@NonNull View rootView) {
    // Set before each lookup, so the thrown message names the view that failed.
    int id;
    missingId: {
      // This id comes from the platform's android.R, not from this library's R, so the layout's
      // text view must carry that platform id.
      id = android.R.id.empty;
      TextView empty = (TextView) ViewBindings.findChildViewById(id, rootView);
      if (empty == null) {
        break missingId;
      }

      id = R.id.m_card_view_wrapper;
      FrameLayout mCardViewWrapper = (FrameLayout) ViewBindings.findChildViewById(id, rootView);
      if (mCardViewWrapper == null) {
        break missingId;
      }

      id = R.id.m_grid;
      RecyclerView mGrid = (RecyclerView) ViewBindings.findChildViewById(id, rootView);
      if (mGrid == null) {
        break missingId;
      }

      // The cast throws ClassCastException if the layout root is not a FrameLayout.
      return new MFragmentBookmarksBinding((FrameLayout) rootView, empty, mCardViewWrapper, mGrid);
    }
    // For example, if the empty view and wrapper are found but the grid is not, id is R.id.m_grid
    // and its resource name is reported.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
