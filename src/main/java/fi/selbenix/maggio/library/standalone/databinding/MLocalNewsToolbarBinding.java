/*
 * Binds the m_local_news_toolbar layout, a RelativeLayout root with an edit button and a title
 * text view, to typed fields. Besides standalone inflation, MLocalN3kContainerBinding calls bind
 * on the toolbar view it includes. bind needs only two lookups, because the container field is the
 * root itself.
 */
package fi.selbenix.maggio.library.standalone.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import fi.selbenix.maggio.library.standalone.R;

import androidx.viewbinding.ViewBindings;

public final class MLocalNewsToolbarBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  /**
   * Same instance as rootView.
   */
  @NonNull
  public final RelativeLayout mArticlesTopBarContainer;

  @NonNull
  public final Button mLocalNewsEditButton;

  @NonNull
  public final TextView mLocalNewsTitle;

  private MLocalNewsToolbarBinding(@NonNull RelativeLayout rootView,
      @NonNull RelativeLayout mArticlesTopBarContainer, @NonNull Button mLocalNewsEditButton,
      @NonNull TextView mLocalNewsTitle) {
    this.rootView = rootView;
    this.mArticlesTopBarContainer = mArticlesTopBarContainer;
    this.mLocalNewsEditButton = mLocalNewsEditButton;
    this.mLocalNewsTitle = mLocalNewsTitle;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static MLocalNewsToolbarBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static MLocalNewsToolbarBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is false so the returned view is the RelativeLayout root that bind casts.
    View root = inflater.inflate(R.layout.m_local_news_toolbar, parent, false);
    // attachToParent true requires a non-null parent.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static MLocalNewsToolbarBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      // Taken by casting the root, with no lookup or null check and before id is first set. A root
      // that is not a RelativeLayout throws ClassCastException here.
      RelativeLayout mArticlesTopBarContainer = (RelativeLayout) rootView;

      // From here on id tracks each lookup so a break can name the missing view.
      id = R.id.m_local_news_edit_button;
      Button mLocalNewsEditButton = (Button) ViewBindings.findChildViewById(id, rootView);
      if (mLocalNewsEditButton == null) {
        break missingId;
      }

      id = R.id.m_local_news_title;
      TextView mLocalNewsTitle = (TextView) ViewBindings.findChildViewById(id, rootView);
      if (mLocalNewsTitle == null) {
        break missingId;
      }

      return new MLocalNewsToolbarBinding((RelativeLayout) rootView, mArticlesTopBarContainer,
          mLocalNewsEditButton, mLocalNewsTitle);
    }
    // Turns the last attempted id into its resource name for the exception message, for example
    // one ending in id/m_local_news_title.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
