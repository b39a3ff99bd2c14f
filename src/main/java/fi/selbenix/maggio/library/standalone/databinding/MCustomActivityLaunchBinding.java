/*
 * Binds the m_custom_activity_launch layout and exposes its connection error text, progress bar,
 * root frame and logo image as typed fields. inflate builds the tree and hands it to bind, which
 * checks the children in a fixed order and throws a NullPointerException naming the first missing
 * id. Instances are created only there. The root view is reachable twice, through getRoot and as
 * mSplashBackgroundView.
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
import androidx.appcompat.widget.AppCompatImageView;
import androidx.viewbinding.ViewBinding;

import fi.selbenix.maggio.library.standalone.R;

import androidx.viewbinding.ViewBindings;

public final class MCustomActivityLaunchBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final TextView launchActivityConnectionError;

  @NonNull
  public final ProgressBar launchActivityProgressBar;

  /**
   * The same object as rootView, because bind assigns the root here rather than searching for a
   * child.
   */
  @NonNull
  public final FrameLayout mSplashBackgroundView;

  @NonNull
  public final AppCompatImageView mSplashLogoImageView;

  /**
   * Private, and reached only from bind after all three looked-up children were found.
   */
  private MCustomActivityLaunchBinding(@NonNull FrameLayout rootView,
      @NonNull TextView launchActivityConnectionError,
      @NonNull ProgressBar launchActivityProgressBar,
      @NonNull FrameLayout mSplashBackgroundView,
      @NonNull AppCompatImageView mSplashLogoImageView) {
    this.rootView = rootView;
    this.launchActivityConnectionError = launchActivityConnectionError;
    this.launchActivityProgressBar = launchActivityProgressBar;
    this.mSplashBackgroundView = mSplashBackgroundView;
    this.mSplashLogoImageView = mSplashLogoImageView;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static MCustomActivityLaunchBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static MCustomActivityLaunchBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent supplies layout params without attaching; the attach step below runs only when
    // asked, and then parent must not be null.
    View root = inflater.inflate(R.layout.m_custom_activity_launch, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static MCustomActivityLaunchBinding bind(@NonNull View rootView) {
    // Tracks the id searched for most recently, so the exception reports the view that failed.
    int id;
    missingId: {
      id = R.id.launch_activity_connection_error;
      TextView launchActivityConnectionError = (TextView) ViewBindings.findChildViewById(id, rootView);
      if (launchActivityConnectionError == null) {
        break missingId;
      }

      id = R.id.launch_activity_progress_bar;
      ProgressBar launchActivityProgressBar = (ProgressBar) ViewBindings.findChildViewById(id, rootView);
      if (launchActivityProgressBar == null) {
        break missingId;
      }

      // There is no lookup and no null check here, because the root itself plays this role; the
      // cast throws ClassCastException if the layout root is not a FrameLayout.
      FrameLayout mSplashBackgroundView = (FrameLayout) rootView;

      id = R.id.m_splash_logo_image_view;
      AppCompatImageView mSplashLogoImageView =
          (AppCompatImageView) ViewBindings.findChildViewById(id, rootView);
      if (mSplashLogoImageView == null) {
        break missingId;
      }

      return new MCustomActivityLaunchBinding((FrameLayout) rootView,
          launchActivityConnectionError, launchActivityProgressBar, mSplashBackgroundView,
          mSplashLogoImageView);
    }
    // For example, if the error text and progress bar are present but the logo is absent, id is
    // R.id.m_splash_logo_image_view when the block is left, so that name is reported.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
