/*
 * Binds the m_news_section_fragment layout, whose root is a LinearLayout, to a FrameLayout and to
 * a nested MButtonsTabbarContentBinding for an included tab bar. inflate inflates the layout and
 * delegates to bind. bind checks the frame first and then the include, and throws naming the first
 * id not found.
 */
package fi.selbenix.maggio.library.standalone.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import fi.selbenix.maggio.library.standalone.R;

import androidx.viewbinding.ViewBindings;

public final class MNewsSectionFragmentBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final FrameLayout mN3kFragmentContainer;

  /**
   * Holds the nested binding built from the included view, not the view itself.
   */
  @NonNull
  public final MButtonsTabbarContentBinding mTabbarContent;

  private MNewsSectionFragmentBinding(@NonNull LinearLayout rootView,
      @NonNull FrameLayout mN3kFragmentContainer,
      @NonNull MButtonsTabbarContentBinding mTabbarContent) {
    this.rootView = rootView;
    this.mN3kFragmentContainer = mN3kFragmentContainer;
    this.mTabbarContent = mTabbarContent;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static MNewsSectionFragmentBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static MNewsSectionFragmentBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is false so the returned view is the LinearLayout root that bind casts.
    View root = inflater.inflate(R.layout.m_news_section_fragment, parent, false);
    // attachToParent true requires a non-null parent.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static MNewsSectionFragmentBinding bind(@NonNull View rootView) {
    // id holds the lookup in progress so the error path can name the missing view.
    int id;
    missingId: {
      id = R.id.m_n3k_fragment_container;
      FrameLayout mN3kFragmentContainer = (FrameLayout) ViewBindings.findChildViewById(id, rootView);
      if (mN3kFragmentContainer == null) {
        break missingId;
      }

      id = R.id.m_tabbar_content;
      // Looked up as a plain View because it is handed to the nested binding.
      View mTabbarContent = ViewBindings.findChildViewById(id, rootView);
      if (mTabbarContent == null) {
        break missingId;
      }
      // Built only after the frame lookup succeeded, so a missing frame is reported before the
      // include is touched.
      MButtonsTabbarContentBinding binding_mTabbarContent = MButtonsTabbarContentBinding.bind(mTabbarContent);

      // rootView must be a LinearLayout for this cast.
      return new MNewsSectionFragmentBinding((LinearLayout) rootView, mN3kFragmentContainer,
          binding_mTabbarContent);
    }
    // Converts the missing id to a name, for example one ending in id/m_n3k_fragment_container.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
