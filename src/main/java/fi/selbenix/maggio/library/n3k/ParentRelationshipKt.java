/*
 * Builds parent-child trees among news articles, then drops top-level entries that also appear
 * nested. collectChildren appends each article whose parent id matches some article's publisher id
 * to those parents in place, and refuses any link that would close a cycle; containsChild supplies
 * that cycle test. removeTopLevelDuplicatesOfChildItems then gathers every nested article under
 * each top-level article and filters out top-level articles that share an originalIndex with one
 * of them. Non-article items pass through both steps untouched.
 */
package fi.selbenix.maggio.library.n3k;

import fi.selbenix.common.Log;
import fi.selbenix.maggio.library.news.NewsArticle;
import fi.selbenix.maggio.library.news.NewsItem;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kotlin.jvm.internal.Intrinsics;
import kotlin.collections.CollectionsKt;
import kotlin.collections.CollectionsKt;
import kotlin.collections.CollectionsKt;
import kotlin.collections.EmptyList;

public final class ParentRelationshipKt {
    public static final List<NewsItem> collectChildren(List<? extends NewsItem> items) {
        Intrinsics.checkNotNullParameter(items, "items");
        List<NewsArticle> parentsWithId = new ArrayList<>();
        for (NewsItem item : items) {
            NewsArticle article = (item instanceof NewsArticle ? (NewsArticle) item : null);
            if (article != null) {
                parentsWithId.add(article);
            }
        }
        // Several articles may share a publisher id, and the child is appended to each of them.
        // Grouping happens before any linking, so a parent may appear after its child in the list.
        Map<String, List<NewsArticle>> parents = new LinkedHashMap<>();
        for (NewsArticle article : parentsWithId) {
            String publisherId = article.getPublisherId();
            List<NewsArticle> group = parents.get(publisherId);
            if (group == null) {
                group = new ArrayList<>();
                parents.put(publisherId, group);
            }
            group.add(article);
        }
        for (NewsItem newsItem : items) {
            NewsArticle newsArticle = (newsItem instanceof NewsArticle ? (NewsArticle) newsItem : null);
            String parentId = newsArticle == null ? null : newsArticle.getParent();
            List<NewsArticle> parentCandidates = parents.get(parentId);
            // An item is left unlinked if it is not an article, has no parent id, or names a
            // parent id that no article carries.
            if (!(newsArticle == null || parentId == null || parentCandidates == null)) {
                // Example: A (id 1, parent 2) comes before B (id 2, parent 1). When A is
                // processed, B has no children yet, so A becomes B's child. When B is processed,
                // containsChild finds A's id 1 under B, so B is not appended to A.
                if (containsChild(newsArticle, parentId)) {
                    Log.warn("Circular parent-child relationship between " + newsArticle.getPublisherId() + " and " + parentId + ", breaking it");
                } else {
                    for (NewsArticle parent : parentCandidates) {
                        List<NewsArticle> children = parent.getChildren();
                        NewsArticle existingChild = null;
                        if (children != null) {
                            for (NewsArticle child : children) {
                                // Compares with equals, so an equal but distinct article object
                                // counts as already present.
                                if (Intrinsics.areEqual(child, newsArticle)) {
                                    existingChild = child;
                                    break;
                                }
                            }
                        }
                        // Append only once per parent
                        if (existingChild == null) {
                            parent.appendChild(newsArticle);
                        }
                    }
                }
            }
        }
        // Returns the input list itself; linking changed the articles, not the list.
        return (List<NewsItem>) items;
    }

    public static final boolean containsChild(NewsArticle article, String publishedId) {
        Intrinsics.checkNotNullParameter(article, "article");
        Intrinsics.checkNotNullParameter(publishedId, "publishedId");
        // Matches the article itself as well as any descendant at any depth.
        if (Intrinsics.areEqual(article.getPublisherId(), publishedId)) {
            return true;
        }
        List<NewsArticle> children = article.getChildren();
        if (children != null) {
            for (NewsArticle child : children) {
                if (containsChild(child, publishedId)) {
                    return true;
                }
            }
        }
        return false;
    }

    public static final List<NewsItem> removeTopLevelDuplicatesOfChildItems(List<? extends NewsItem> items) {
        Intrinsics.checkNotNullParameter(items, "items");
        ArrayList<NewsArticle> childArticles = new ArrayList<>();
        for (NewsItem newsItem : items) {
            NewsArticle article = (newsItem instanceof NewsArticle ? (NewsArticle) newsItem : null);
            childArticles.addAll(collectChildrenOfTopLevelItem(article));
        }
        ArrayList<Integer> childIndexes = new ArrayList<>(childArticles.size());
        for (NewsArticle article : childArticles) {
            childIndexes.add(article.getOriginalIndex());
        }
        // Duplicates are identified by originalIndex, not by object identity or publisher id.
        Set<Integer> topLevelDuplicateIndexes = CollectionsKt.toSet(childIndexes);
        ArrayList<NewsItem> result = new ArrayList<>();
        for (NewsItem item : items) {
            NewsArticle article = (item instanceof NewsArticle ? (NewsArticle) item : null);
            // Example: [A(index 0, child B), B(index 1), C(index 2)] gives [A, C], keeping input
            // order.
            if (!(article != null && topLevelDuplicateIndexes.contains(article.getOriginalIndex()))) {
                result.add(item);
            }
        }
        return result;
    }

    private static final List<NewsArticle> collectDescendants(NewsItem item) {
        NewsArticle newsArticle = (item instanceof NewsArticle ? (NewsArticle) item : null);
        // Non-articles and childless articles yield an empty list.
        List descendants = EmptyList.INSTANCE;
        if (newsArticle == null) {
            return descendants;
        }
        List<NewsArticle> children = newsArticle.getChildren();
        if (children != null) {
            descendants = new ArrayList<>();
            // Pre-order: each child comes before its own descendants.
            for (NewsArticle child : children) {
                descendants.add(child);
                descendants.addAll(collectDescendants(child));
            }
        }
        return descendants;
    }

    private static final List<NewsArticle> collectChildrenOfTopLevelItem(NewsItem item) {
        NewsArticle parentArticle = (item instanceof NewsArticle ? (NewsArticle) item : null);
        List descendants = EmptyList.INSTANCE;
        if (parentArticle == null) {
            return descendants;
        }
        List<NewsArticle> children = parentArticle.getChildren();
        // Direct children are held aside and appended after the deeper descendants.
        Collection directChildren = (Collection) (children == null ? descendants : children);
        if (children != null) {
            descendants = new ArrayList<>();
            for (NewsArticle child : children) {
                descendants.addAll(collectDescendants(child));
            }
        }
        // Example: A with child B, where B has child C, gives [C, B].
        return CollectionsKt.plus(descendants, directChildren);
    }
}
