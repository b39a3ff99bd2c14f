/*
 * Picks the layout for one feed item from a LayoutSpecification by testing its candidate layouts'
 * conditional expressions in list order; the first that evaluates true wins. An article is first
 * checked against the optional ignoreArticles expression and yields Ignore if it matches. Each
 * conditional runs in a context built by makeContext, overlaid with a "self" map that exposes the
 * item's info and the screen layouter. An evaluation error is logged and counts as no match, and
 * NotFound results when no candidate matches.
 */
package fi.selbenix.maggio.library.n3k;

import androidx.startup.StartupException;

import fi.selbenix.common.appconfig.n3k.ExpressionTreeNode;
import fi.selbenix.common.appconfig.n3k.ItemLayout;
import fi.selbenix.common.appconfig.n3k.LayoutSpecification;

import java.util.Iterator;

import kotlin.jvm.internal.Intrinsics;
import kotlin.Pair;
import kotlin.ResultKt;
import kotlin.collections.MapsKt;
import kotlin.jvm.functions.Function1;

public final class LayoutSelector {
    private final LayoutSpecification layoutSpec;
    private final StylingLog log;
    /**
     * Builds the base evaluation context for each layout call from the namespace passed in.
     */
    private final Function1<? super EvaluationNamespace, ? extends EvaluationContext> makeContext;
    /**
     * Exposed to every conditional as self.root.
     */
    private final ScreenLayouter screenLayouter;

    public LayoutSelector(LayoutSpecification layoutSpec, StylingLog log, Function1<? super EvaluationNamespace, ? extends EvaluationContext> makeContext, ScreenLayouter screenLayouter) {
        Intrinsics.checkNotNullParameter(layoutSpec, "layoutSpec");
        Intrinsics.checkNotNullParameter(log, "log");
        Intrinsics.checkNotNullParameter(makeContext, "makeContext");
        Intrinsics.checkNotNullParameter(screenLayouter, "screenLayouter");
        this.layoutSpec = layoutSpec;
        this.log = log;
        this.makeContext = makeContext;
        this.screenLayouter = screenLayouter;
    }

    public final SelectedLayout layout(ItemInfo itemInfo, EvaluationNamespace namespace) {
        ItemLayout bannerLayout;
        ItemLayout titleLayout;
        ItemLayout articleLayout;
        Intrinsics.checkNotNullParameter(itemInfo, "itemInfo");
        Intrinsics.checkNotNullParameter(namespace, "namespace");
        // Created once per call and shared by all candidate conditionals for this item.
        EvaluationContext context = this.makeContext.invoke(namespace);
        if (itemInfo instanceof ItemInfo.Article) {
            ExpressionTreeNode ignoreArticles = this.layoutSpec.getIgnoreArticles();
            // Ignore takes precedence over every article layout; when ignoreArticles is absent,
            // the check is skipped.
            if (ignoreArticles != null && conditional(ignoreArticles, ((ItemInfo.Article) itemInfo).getInfo(), context)) {
                return SelectedLayout.Ignore.INSTANCE;
            }
            Iterator<ItemLayout> candidates = this.layoutSpec.getArticleLayouts().iterator();
            while (true) {
                // Reset at the top of each pass, so running out of candidates leaves null and
                // yields NotFound.
                articleLayout = null;
                if (candidates.hasNext()) {
                    ItemLayout candidate = candidates.next();
                    // Example: with article layouts [A false, B true, C true], A is skipped, B is
                    // chosen and C is never evaluated.
                    if (conditional(candidate.getConditional(), ((ItemInfo.Article) itemInfo).getInfo(), context)) {
                        articleLayout = candidate;
                        break;
                    }
                } else { break; }
            }
            return articleLayout != null ? new SelectedLayout.Layout(articleLayout) : SelectedLayout.NotFound.INSTANCE;
        } else if (itemInfo instanceof ItemInfo.Title) {
            // Titles have no ignore check; the same first-match search runs over titleLayouts.
            Iterator<ItemLayout> candidates = this.layoutSpec.getTitleLayouts().iterator();
            while (true) {
                if (candidates.hasNext()) {
                    ItemLayout candidate = candidates.next();
                    if (conditional(candidate.getConditional(), ((ItemInfo.Title) itemInfo).getInfo(), context)) {
                        titleLayout = candidate;
                        break;
                    }
                } else {
                    titleLayout = null;
                    break;
                }
            }
            return titleLayout != null ? new SelectedLayout.Layout(titleLayout) : SelectedLayout.NotFound.INSTANCE;
        } else if (itemInfo instanceof ItemInfo.BannerAd) {
            // Banner ads are matched the same way against bannerLayouts.
            Iterator<ItemLayout> candidates = this.layoutSpec.getBannerLayouts().iterator();
            while (true) {
                if (candidates.hasNext()) {
                    ItemLayout candidate = candidates.next();
                    if (conditional(candidate.getConditional(), ((ItemInfo.BannerAd) itemInfo).getInfo(), context)) {
                        bannerLayout = candidate;
                        break;
                    }
                } else {
                    bannerLayout = null;
                    break;
                }
            }
            return bannerLayout != null ? new SelectedLayout.Layout(bannerLayout) : SelectedLayout.NotFound.INSTANCE;
        } else {
            // Reached only for an ItemInfo subtype other than Article, Title and BannerAd.
            throw new kotlin.NoWhenBranchMatchedException();
        }
    }

    private final boolean conditional(ExpressionTreeNode node, ArticleInfo articleInfo, EvaluationContext context) {
        boolean matches = false;
        // The overlay holds a single key, "self", which maps to the wrapped article, the raw
        // ArticleInfo and the screen layouter, so expressions reach them under self.
        EvaluationNamespace layoutNamespace = new MapNamespace(MapsKt.mapOf(new Pair("self", MapsKt.mapOf(new Pair[]{new Pair("article", new EvaluationNamespaceArticleWrapper(articleInfo.getArticle())), new Pair("articleInfo", articleInfo), new Pair("root", this.screenLayouter)}))));
        EvaluationContext layoutContext = context.withOverlayNamespace(layoutNamespace);
        try {
            // Any exception from evaluation is caught below; matches then stays false and the
            // candidate is skipped.
            matches = ExpressionEvaluatorKt.evaluateConditional(node, layoutContext);
        } catch (Exception e) {
            this.log.warn("Error evaluating layout conditional for article", e, MapsKt.mapOf(new Pair("conditional", node)));
        }
        return matches;
    }

    private final boolean conditional(ExpressionTreeNode node, TitleInfo titleInfo, EvaluationContext context) {
        boolean matches = false;
        // The title overlay exposes only the TitleInfo and the screen layouter under self.
        EvaluationNamespace layoutNamespace = new MapNamespace(MapsKt.mapOf(new Pair("self", MapsKt.mapOf(new Pair[]{new Pair("titleInfo", titleInfo), new Pair("root", this.screenLayouter)}))));
        EvaluationContext layoutContext = context.withOverlayNamespace(layoutNamespace);
        try {
            matches = ExpressionEvaluatorKt.evaluateConditional(node, layoutContext);
        } catch (Exception e) {
            this.log.warn("Error evaluating layout conditional for title", e, MapsKt.mapOf(new Pair("conditional", node)));
        }
        return matches;
    }

    private final boolean conditional(ExpressionTreeNode node, BannerAdInfo bannerInfo, EvaluationContext context) {
        boolean matches = false;
        // Follows the same overlay-and-catch pattern as the title overload, applied to the banner
        // info.
        EvaluationNamespace layoutNamespace = new MapNamespace(MapsKt.mapOf(new Pair("self", MapsKt.mapOf(new Pair[]{new Pair("titleInfo", bannerInfo), new Pair("root", this.screenLayouter)}))));
        EvaluationContext layoutContext = context.withOverlayNamespace(layoutNamespace);
        try {
            matches = ExpressionEvaluatorKt.evaluateConditional(node, layoutContext);
        } catch (Exception e) {
            this.log.warn("Error evaluating layout conditional for title", e, MapsKt.mapOf(new Pair("conditional", node)));
        }
        return matches;
    }
}
