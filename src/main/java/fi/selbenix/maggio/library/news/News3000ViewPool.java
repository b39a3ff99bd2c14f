/*
 * Pools the news layout's gradient, image, label, card and frame views for reuse, keeping one free
 * list per type, with every view created from the same Context. Each dequeue method returns the
 * most recently returned view of its type, or a new view when that list is empty. Views come back
 * through returnViewHierarchy, which walks a tree children-first. For each view type it
 * recognises, it detaches the view, clears its visual state and keeps it only while that list
 * holds fewer than 20. The lists are plain ArrayLists, and every take and return asserts the main
 * thread.
 */
package fi.selbenix.maggio.library.news;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.core.view.ViewGroupKt;

import fi.selbenix.common.Assertions;
import fi.selbenix.maggio.library.ads.BannerAdView;
import fi.selbenix.maggio.library.n3k.ViewExtensionsKt;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import kotlin.jvm.internal.Intrinsics;
import kotlin.collections.CollectionsKt;
import kotlin.sequences.SequencesKt;

public final class News3000ViewPool {
    private final Context context;
    private final List<GradientView> gradientViews;
    private final List<NewsImageView> imageViews;
    private final List<FrameLayout> views;
    private final List<PlainCardView> styleViews;
    private final List<LabelWrapper> wrappedLabels;

    public News3000ViewPool(Context context) {
        Intrinsics.checkNotNullParameter(context, "context");
        this.context = context;
        this.gradientViews = new ArrayList();
        this.imageViews = new ArrayList();
        this.views = new ArrayList();
        this.styleViews = new ArrayList();
        this.wrappedLabels = new ArrayList();
    }

    public final GradientView dequeueGradientView() {
        Assertions.assertMainThread();
        // Taking from the end makes each list a stack, so the view returned most recently is
        // reused first and removal needs no shifting.
        return this.gradientViews.isEmpty()
                ? new GradientView(this.context)
                : CollectionsKt.removeLast(this.gradientViews);
    }

    public final NewsImageView dequeueImageView() {
        Assertions.assertMainThread();
        return this.imageViews.isEmpty()
                ? new NewsImageView(this.context)
                : CollectionsKt.removeLast(this.imageViews);
    }

    public final LabelWrapper dequeueLabelWrapper() {
        Assertions.assertMainThread();
        return this.wrappedLabels.isEmpty()
                ? new LabelWrapper(this.context)
                : CollectionsKt.removeLast(this.wrappedLabels);
    }

    public final PlainCardView dequeueStyleView() {
        Assertions.assertMainThread();
        return this.styleViews.isEmpty()
                ? new PlainCardView(this.context)
                : CollectionsKt.removeLast(this.styleViews);
    }

    public final FrameLayout dequeueView() {
        Assertions.assertMainThread();
        return this.views.isEmpty()
                ? new PlainFrameLayout(this.context)
                : CollectionsKt.removeLast(this.views);
    }

    private final void returnGradientView(GradientView gradientView) {
        Assertions.assertMainThread();
        ViewExtensionsKt.removeFromParent(gradientView);
        // Once 20 views of this type are pooled, further ones are still detached from their parent
        // but are dropped rather than kept.
        if (this.gradientViews.size() >= 20) {
            return;
        }
        this.gradientViews.add(gradientView);
    }

    private final void returnImageView(NewsImageView newsImageView) {
        Assertions.assertMainThread();
        ViewExtensionsKt.removeFromParent(newsImageView);
        // Cancellation runs before the size check, so even an image view that will be dropped is
        // cancelled; the drawable and background are reset only on views that are kept.
        newsImageView.cancel();
        if (this.imageViews.size() >= 20) {
            return;
        }
        newsImageView.getImageView().setImageDrawable(null);
        newsImageView.getImageView().setBackgroundColor(0);
        this.imageViews.add(newsImageView);
    }

    private final void returnStyleView(PlainCardView plainCardView) {
        Assertions.assertMainThread();
        ViewExtensionsKt.removeFromParent(plainCardView);
        if (this.styleViews.size() >= 20) {
            return;
        }
        // Colour, radius and border are reset so the next dequeueStyleView caller does not inherit
        // the previous card's styling.
        plainCardView.setCardBackgroundColor(0);
        plainCardView.setRadius(0.0f);
        plainCardView.setBorderColor(null);
        plainCardView.setBorderWidth(null);
        this.styleViews.add(plainCardView);
    }

    private final void returnView(FrameLayout frameLayout) {
        Assertions.assertMainThread();
        ViewExtensionsKt.removeFromParent(frameLayout);
        if (this.views.size() >= 20) {
            return;
        }
        frameLayout.setBackgroundColor(0);
        this.views.add(frameLayout);
    }

    private final void returnWrappedLabel(LabelWrapper labelWrapper) {
        Assertions.assertMainThread();
        ViewExtensionsKt.removeFromParent(labelWrapper);
        if (this.wrappedLabels.size() >= 20) {
            return;
        }
        // Text and background are cleared before pooling, so a reused label shows nothing from its
        // last use.
        labelWrapper.getLabel().setText(null);
        labelWrapper.setBackgroundColor(0);
        this.wrappedLabels.add(labelWrapper);
    }

    public final void returnViewHierarchy(View view) {
        Intrinsics.checkNotNullParameter(view, "view");
        // Banner ads are left attached and untouched together with their children; a view of any
        // type not checked below is also left in place, and its subtree is not walked.
        if (view instanceof BannerAdView) {
            return;
        }
        if (view instanceof GradientView) {
            returnGradientView((GradientView) view);
            return;
        }
        if (view instanceof NewsImageView) {
            returnImageView((NewsImageView) view);
            return;
        }
        if (view instanceof LabelWrapper) {
            returnWrappedLabel((LabelWrapper) view);
            return;
        }
        if (view instanceof PlainCardView) {
            // Returning a child removes it from this parent, so the children are copied to a list
            // first and the loop does not iterate a collection that is changing. Children go back
            // before the card itself.
            Iterator it = SequencesKt.toList(ViewGroupKt.getChildren((ViewGroup) view)).iterator();
            while (it.hasNext()) {
                returnViewHierarchy((View) it.next());
            }
            returnStyleView((PlainCardView) view);
            return;
        }
        if (view instanceof PlainFrameLayout) {
            // This is the same children-first walk as for cards, so cards nested in frames and
            // frames nested in cards are both reached through the recursion.
            Iterator it2 = SequencesKt.toList(ViewGroupKt.getChildren((ViewGroup) view)).iterator();
            while (it2.hasNext()) {
                returnViewHierarchy((View) it2.next());
            }
            returnView((FrameLayout) view);
        }
    }
}
