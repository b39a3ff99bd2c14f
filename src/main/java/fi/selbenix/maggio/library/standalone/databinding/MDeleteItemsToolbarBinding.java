/*
 * Binds the m_delete_items_toolbar layout: a LinearLayout root, four buttons and two nested
 * LinearLayouts, each exposed as a typed field. inflate creates the tree and calls bind, which
 * looks up six children one at a time. At the first one missing it stops with a
 * NullPointerException that names it. The root is exposed both through getRoot and as
 * mDeleteItemsToolbar. Instances come only from bind, through the private constructor.
 */
package fi.selbenix.maggio.library.standalone.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import fi.selbenix.maggio.library.standalone.R;

import androidx.viewbinding.ViewBindings;

public final class MDeleteItemsToolbarBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  /**
   * The root view itself, so it is the same object that getRoot returns.
   */
  @NonNull
  public final LinearLayout mDeleteItemsToolbar;

  @NonNull
  public final Button mToolbarDeleteItemsButton;

  @NonNull
  public final Button mToolbarDeleteItemsDeleteButton;

  @NonNull
  public final Button mToolbarDeleteItemsDoneButton;

  @NonNull
  public final LinearLayout mToolbarDeleteItemsEditActive;

  @NonNull
  public final LinearLayout mToolbarDeleteItemsEditInactive;

  @NonNull
  public final Button mToolbarDeleteItemsSelectAllButton;

  /**
   * Private, so every instance has passed bind's checks on all six looked-up children.
   */
  private MDeleteItemsToolbarBinding(@NonNull LinearLayout rootView,
      @NonNull LinearLayout mDeleteItemsToolbar, @NonNull Button mToolbarDeleteItemsButton,
      @NonNull Button mToolbarDeleteItemsDeleteButton, @NonNull Button mToolbarDeleteItemsDoneButton,
      @NonNull LinearLayout mToolbarDeleteItemsEditActive,
      @NonNull LinearLayout mToolbarDeleteItemsEditInactive,
      @NonNull Button mToolbarDeleteItemsSelectAllButton) {
    this.rootView = rootView;
    this.mDeleteItemsToolbar = mDeleteItemsToolbar;
    this.mToolbarDeleteItemsButton = mToolbarDeleteItemsButton;
    this.mToolbarDeleteItemsDeleteButton = mToolbarDeleteItemsDeleteButton;
    this.mToolbarDeleteItemsDoneButton = mToolbarDeleteItemsDoneButton;
    this.mToolbarDeleteItemsEditActive = mToolbarDeleteItemsEditActive;
    this.mToolbarDeleteItemsEditInactive = mToolbarDeleteItemsEditInactive;
    this.mToolbarDeleteItemsSelectAllButton = mToolbarDeleteItemsSelectAllButton;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static MDeleteItemsToolbarBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static MDeleteItemsToolbarBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is used only for layout params here; attachment happens separately below, and
    // attachToParent true with a null parent is not allowed.
    View root = inflater.inflate(R.layout.m_delete_items_toolbar, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static MDeleteItemsToolbarBinding bind(@NonNull View rootView) {
    // Reassigned before each lookup, so the exception text names the view that was actually
    // missing.
    int id;
    missingId: {
      // Taken from the root without a lookup, so it can never be missing; the cast throws
      // ClassCastException if the layout root is not a LinearLayout.
      LinearLayout mDeleteItemsToolbar = (LinearLayout) rootView;

      // The lookups run in a fixed order: the delete items button, then delete, done, edit active,
      // edit inactive and select all. When several views are missing, only the first of them in
      // this order is reported.
      id = R.id.m_toolbar_delete_items_button;
      Button mToolbarDeleteItemsButton = (Button) ViewBindings.findChildViewById(id, rootView);
      if (mToolbarDeleteItemsButton == null) {
        break missingId;
      }

      id = R.id.m_toolbar_delete_items_delete_button;
      Button mToolbarDeleteItemsDeleteButton = (Button) ViewBindings.findChildViewById(id, rootView);
      if (mToolbarDeleteItemsDeleteButton == null) {
        break missingId;
      }

      id = R.id.m_toolbar_delete_items_done_button;
      Button mToolbarDeleteItemsDoneButton = (Button) ViewBindings.findChildViewById(id, rootView);
      if (mToolbarDeleteItemsDoneButton == null) {
        break missingId;
      }

      id = R.id.m_toolbar_delete_items_edit_active;
      LinearLayout mToolbarDeleteItemsEditActive =
          (LinearLayout) ViewBindings.findChildViewById(id, rootView);
      if (mToolbarDeleteItemsEditActive == null) {
        break missingId;
      }

      id = R.id.m_toolbar_delete_items_edit_inactive;
      LinearLayout mToolbarDeleteItemsEditInactive =
          (LinearLayout) ViewBindings.findChildViewById(id, rootView);
      if (mToolbarDeleteItemsEditInactive == null) {
        break missingId;
      }

      id = R.id.m_toolbar_delete_items_select_all_button;
      Button mToolbarDeleteItemsSelectAllButton = (Button) ViewBindings.findChildViewById(id, rootView);
      if (mToolbarDeleteItemsSelectAllButton == null) {
        break missingId;
      }

      // rootView is cast again for the root field, so this field and mDeleteItemsToolbar refer to
      // one view.
      return new MDeleteItemsToolbarBinding((LinearLayout) rootView, mDeleteItemsToolbar,
          mToolbarDeleteItemsButton, mToolbarDeleteItemsDeleteButton, mToolbarDeleteItemsDoneButton,
          mToolbarDeleteItemsEditActive, mToolbarDeleteItemsEditInactive,
          mToolbarDeleteItemsSelectAllButton);
    }
    // For example, if every view up to the edit inactive layout is found but select all is absent,
    // id holds R.id.m_toolbar_delete_items_select_all_button, and its resource name completes the
    // message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
