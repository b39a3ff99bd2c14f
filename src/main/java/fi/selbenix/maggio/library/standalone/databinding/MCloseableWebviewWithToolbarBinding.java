/*
 * Wraps the m_closeable_webview_with_toolbar layout so callers get its close button and toolbar as
 * typed fields instead of repeated id lookups. Both inflate overloads build the view tree and pass
 * it to bind, and bind can also be called directly on a tree inflated elsewhere. Only bind creates
 * instances: it resolves each child by id and, at the first one it cannot find, throws a
 * NullPointerException that names that id.
 */
package fi.selbenix.maggio.library.standalone.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.viewbinding.ViewBinding;

import fi.selbenix.maggio.library.standalone.R;

import androidx.viewbinding.ViewBindings;

public final class MCloseableWebviewWithToolbarBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final Button mCloseableWebviewCloseButton;

  @NonNull
  public final Toolbar mCloseableWebviewToolbar;

  /**
   * Private, so every instance comes from bind, which has already confirmed that both children
   * exist.
   */
  private MCloseableWebviewWithToolbarBinding(@NonNull LinearLayout rootView,
      @NonNull Button mCloseableWebviewCloseButton, @NonNull Toolbar mCloseableWebviewToolbar) {
    this.rootView = rootView;
    this.mCloseableWebviewCloseButton = mCloseableWebviewCloseButton;
    this.mCloseableWebviewToolbar = mCloseableWebviewToolbar;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static MCloseableWebviewWithToolbarBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static MCloseableWebviewWithToolbarBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing parent lets the inflater build layout params from it, while false holds off
    // attaching; the view is attached below only on request, and attachToParent true needs a
    // non-null parent.
    View root = inflater.inflate(R.layout.m_closeable_webview_with_toolbar, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static MCloseableWebviewWithToolbarBinding bind(@NonNull View rootView) {
    // Set before each lookup, so after a break it holds the id of the first view that was not
    // found.
    int id;
    missingId: {
      id = R.id.m_closeable_webview_close_button;
      Button mCloseableWebviewCloseButton = (Button) ViewBindings.findChildViewById(id, rootView);
      if (mCloseableWebviewCloseButton == null) {
        break missingId;
      }

      id = R.id.m_closeable_webview_toolbar;
      Toolbar mCloseableWebviewToolbar = (Toolbar) ViewBindings.findChildViewById(id, rootView);
      if (mCloseableWebviewToolbar == null) {
        break missingId;
      }

      // The cast throws ClassCastException if the layout's root is not a LinearLayout.
      return new MCloseableWebviewWithToolbarBinding((LinearLayout) rootView,
          mCloseableWebviewCloseButton, mCloseableWebviewToolbar);
    }
    // For example, if the button is found but the toolbar is not, id still holds
    // R.id.m_closeable_webview_toolbar, and its resource name (package:id/entry form) follows the
    // fixed prefix.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
