/*
 * Gives typed access to the loading-failed text and the progress bar of the
 * news_list_progressbar_and_error layout, which is rooted in a RelativeLayout. Inflation passes
 * the new tree to bind, which requires both children and names the first missing one in a
 * NullPointerException. bind also works on a tree inflated elsewhere.
 */
package fi.selbenix.maggio.library.standalone.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import fi.selbenix.maggio.library.standalone.R;

import androidx.viewbinding.ViewBindings;

public final class NewsListProgressbarAndErrorBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final TextView mNewsLoadingFailed;

  @NonNull
  public final ProgressBar mNewsProgressbar;

  private NewsListProgressbarAndErrorBinding(@NonNull RelativeLayout rootView,
      @NonNull TextView mNewsLoadingFailed, @NonNull ProgressBar mNewsProgressbar) {
    this.rootView = rootView;
    this.mNewsLoadingFailed = mNewsLoadingFailed;
    this.mNewsProgressbar = mNewsProgressbar;
  }

  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static NewsListProgressbarAndErrorBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static NewsListProgressbarAndErrorBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing parent with false gives the root layout params from parent while returning the
    // inflated view itself, which bind needs. A true attachToParent needs a non-null parent.
    View root = inflater.inflate(R.layout.news_list_progressbar_and_error, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static NewsListProgressbarAndErrorBinding bind(@NonNull View rootView) {
    // Each lookup records its id so a missing view can be named in the error.
    int id;
    missingId: {
      id = R.id.m_news_loading_failed;
      TextView mNewsLoadingFailed = (TextView) ViewBindings.findChildViewById(id, rootView);
      if (mNewsLoadingFailed == null) {
        break missingId;
      }

      // Reached only once the text view exists, so a missing progress bar leaves id set to
      // m_news_progressbar for the error below.
      id = R.id.m_news_progressbar;
      ProgressBar mNewsProgressbar = (ProgressBar) ViewBindings.findChildViewById(id, rootView);
      if (mNewsProgressbar == null) {
        break missingId;
      }

      return new NewsListProgressbarAndErrorBinding((RelativeLayout) rootView, mNewsLoadingFailed,
          mNewsProgressbar);
    }
    // Reached only after a break. getResourceName turns the numeric id into its full resource name
    // for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }

  public View getRoot_2() {
    return getRoot();
  }
}
