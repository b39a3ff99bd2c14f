/*
 * Binds the m_fragment_editions_product layout, exposing an empty text view, a SwipeRefreshLayout,
 * a loading ProgressBar and a RecyclerView under a FrameLayout root. inflate builds the tree and
 * passes it to bind. bind looks up the four children in a fixed order: empty, refresh container,
 * loading, recycler view. At the first missing one it throws a NullPointerException naming that
 * id. Instances are created only through bind, so every field is non-null.
 */
package fi.selbenix.maggio.library.standalone.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewbinding.ViewBinding;

import fi.selbenix.maggio.library.standalone.R;

import androidx.viewbinding.ViewBindings;

public final class MFragmentEditionsProductBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final TextView mEmpty;

  @NonNull
  public final SwipeRefreshLayout mIssuesRefreshContainer;

  @NonNull
  public final ProgressBar mLoading;

  @NonNull
  public final RecyclerView mRecyclerView;

  /**
   * Private, and called only after bind has found all four children.
   */
  private MFragmentEditionsProductBinding(@NonNull FrameLayout rootView, @NonNull TextView mEmpty,
      @NonNull SwipeRefreshLayout mIssuesRefreshContainer, @NonNull ProgressBar mLoading,
      @NonNull RecyclerView mRecyclerView) {
    this.rootView = rootView;
    this.mEmpty = mEmpty;
    this.mIssuesRefreshContainer = mIssuesRefreshContainer;
    this.mLoading = mLoading;
    this.mRecyclerView = mRecyclerView;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static MFragmentEditionsProductBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static MFragmentEditionsProductBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflated with the parent for layout params but never attached here; the addView below runs
    // only on request and then needs a non-null parent.
    View root = inflater.inflate(R.layout.m_fragment_editions_product, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static MFragmentEditionsProductBinding bind(@NonNull View rootView) {
    // Reassigned before each lookup, so after a break it names the first view that was not found.
    int id;
    missingId: {
      id = R.id.m_empty;
      TextView mEmpty = (TextView) ViewBindings.findChildViewById(id, rootView);
      if (mEmpty == null) {
        break missingId;
      }

      // bind checks only that each id is found, not where the view sits relative to the others in
      // the tree.
      id = R.id.m_issues_refresh_container;
      SwipeRefreshLayout mIssuesRefreshContainer =
          (SwipeRefreshLayout) ViewBindings.findChildViewById(id, rootView);
      if (mIssuesRefreshContainer == null) {
        break missingId;
      }

      id = R.id.m_loading;
      ProgressBar mLoading = (ProgressBar) ViewBindings.findChildViewById(id, rootView);
      if (mLoading == null) {
        break missingId;
      }

      id = R.id.m_recycler_view;
      RecyclerView mRecyclerView = (RecyclerView) ViewBindings.findChildViewById(id, rootView);
      if (mRecyclerView == null) {
        break missingId;
      }

      // The cast throws ClassCastException if the layout root is not a FrameLayout.
      return new MFragmentEditionsProductBinding((FrameLayout) rootView, mEmpty,
          mIssuesRefreshContainer, mLoading, mRecyclerView);
    }
    // For example, if the empty view and refresh container are found but the progress bar is not,
    // id is R.id.m_loading, and the recycler view is never searched for.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
