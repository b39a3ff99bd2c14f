/*
 * Holds typed references to the seven required views of the m_news_swiper layout, whose root is a
 * FrameLayout. A caller gets an instance from inflate, which inflates the layout and passes its
 * root to bind, or from bind on a tree that is already inflated. bind looks up each view by id
 * below the root. It either builds the binding with all seven views or throws a
 * NullPointerException that names the first id it could not find. The fields are final, so a
 * binding never changes after construction.
 */
package fi.selbenix.maggio.library.standalone.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.google.android.material.appbar.AppBarLayout;

import fi.selbenix.maggio.library.standalone.R;
import fi.selbenix.maggio.library.ui.view.ToolbarScrollIndicator;

import androidx.viewbinding.ViewBindings;

public final class MNewsSwiperBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final AppBarLayout appbar;

  @NonNull
  public final RelativeLayout articleContentContainer;

  @NonNull
  public final FrameLayout loadContentFromLinkIndicator;

  @NonNull
  public final FrameLayout mArticlesSwiperviewContainer;

  @NonNull
  public final ToolbarScrollIndicator mArticlesToolbarScrollindicator;

  @NonNull
  public final FrameLayout mOverlayContainer;

  @NonNull
  public final FrameLayout mTopBarContainer;

  /**
   * Private, so every instance comes through bind, which has already checked each argument for
   * null.
   */
  private MNewsSwiperBinding(@NonNull FrameLayout rootView, @NonNull AppBarLayout appbar,
      @NonNull RelativeLayout articleContentContainer,
      @NonNull FrameLayout loadContentFromLinkIndicator,
      @NonNull FrameLayout mArticlesSwiperviewContainer,
      @NonNull ToolbarScrollIndicator mArticlesToolbarScrollindicator,
      @NonNull FrameLayout mOverlayContainer, @NonNull FrameLayout mTopBarContainer) {
    this.rootView = rootView;
    this.appbar = appbar;
    this.articleContentContainer = articleContentContainer;
    this.loadContentFromLinkIndicator = loadContentFromLinkIndicator;
    this.mArticlesSwiperviewContainer = mArticlesSwiperviewContainer;
    this.mArticlesToolbarScrollindicator = mArticlesToolbarScrollindicator;
    this.mOverlayContainer = mOverlayContainer;
    this.mTopBarContainer = mTopBarContainer;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static MNewsSwiperBinding inflate(@NonNull LayoutInflater inflater) {
    // With a null parent the inflater has no parent to build layout params from, so the root's
    // layout_ attributes in the XML are dropped. Use the three-argument form when the view will go
    // into a known container.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static MNewsSwiperBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater is always told not to attach. It therefore returns the layout's own root rather
    // than parent, and that root is what bind expects. When attachToParent is true, parent must be
    // non-null or addView fails.
    View root = inflater.inflate(R.layout.m_news_swiper, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static MNewsSwiperBinding bind(@NonNull View rootView) {
    // id is declared outside the labeled block so that, after any break, it still holds the id
    // whose lookup just failed, which is what the exception message reports.
    int id;
    missingId: {
      id = R.id.appbar;
      // findChildViewById searches the views beneath rootView and returns null when no descendant
      // has the id. If the found view is of another class, the cast throws ClassCastException
      // instead.
      AppBarLayout appbar = (AppBarLayout) ViewBindings.findChildViewById(id, rootView);
      if (appbar == null) {
        break missingId;
      }

      id = R.id.article_content_container;
      RelativeLayout articleContentContainer =
          (RelativeLayout) ViewBindings.findChildViewById(id, rootView);
      if (articleContentContainer == null) {
        break missingId;
      }

      id = R.id.loadContentFromLinkIndicator;
      FrameLayout loadContentFromLinkIndicator =
          (FrameLayout) ViewBindings.findChildViewById(id, rootView);
      if (loadContentFromLinkIndicator == null) {
        break missingId;
      }

      id = R.id.m_articles_swiperview_container;
      FrameLayout mArticlesSwiperviewContainer =
          (FrameLayout) ViewBindings.findChildViewById(id, rootView);
      if (mArticlesSwiperviewContainer == null) {
        break missingId;
      }

      id = R.id.m_articles_toolbar_scrollindicator;
      ToolbarScrollIndicator mArticlesToolbarScrollindicator =
          (ToolbarScrollIndicator) ViewBindings.findChildViewById(id, rootView);
      if (mArticlesToolbarScrollindicator == null) {
        break missingId;
      }

      id = R.id.m_overlay_container;
      FrameLayout mOverlayContainer = (FrameLayout) ViewBindings.findChildViewById(id, rootView);
      if (mOverlayContainer == null) {
        break missingId;
      }

      id = R.id.m_top_bar_container;
      FrameLayout mTopBarContainer = (FrameLayout) ViewBindings.findChildViewById(id, rootView);
      if (mTopBarContainer == null) {
        break missingId;
      }

      // rootView is cast only here, after every lookup has passed. A missing child is therefore
      // reported before a root of the wrong type could raise ClassCastException.
      return new MNewsSwiperBinding((FrameLayout) rootView, appbar, articleContentContainer,
          loadContentFromLinkIndicator, mArticlesSwiperviewContainer,
          mArticlesToolbarScrollindicator, mOverlayContainer, mTopBarContainer);
    }
    // Checks run in field order, so only the first missing id is named. For example, if
    // m_overlay_container alone were absent, five lookups succeed and the sixth breaks with id =
    // R.id.m_overlay_container. getResourceName then turns it into a name of the form
    // package:id/m_overlay_container.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
