/*
 * Adapts a NewsArticle to EvaluationNamespace so that layout expressions can read it by name. get
 * maps a fixed set of names to article getters or derived values and sends every other name to the
 * article's raw JSON values. value leaves path handling to the interface's default, and
 * DriverFactory's article functions unwrap the wrapper back to its article.
 */
package fi.selbenix.maggio.library.n3k;

import fi.selbenix.maggio.library.news.NewsArticle;
import fi.selbenix.maggio.library.news.model.NewsPhoto;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * An article as expressions see it (self.article): its fields by their names in the feed JSON,
 * plus the names below. It is also the tap target that opens the article.
 */
public final class EvaluationNamespaceArticleWrapper implements EvaluationNamespace {
    private final NewsArticle article;

    public EvaluationNamespaceArticleWrapper(NewsArticle article) {
        this.article = article;
    }

    public final NewsArticle getArticle() {
        return this.article;
    }

    /**
     * children are wrapped in turn; imageUrl is the first photo's address; the paywall access
     * answers isFree, isMetered and isNoAccess. Any other name is read from the article's JSON.
     */
    @Override
    public Object get(String name) {
        // A null name throws NullPointerException, as any Java switch on a null String does.
        switch (name) {
            case "publisherId":
                return this.article.getPublisherId();
            case "title":
                return this.article.getTitle();
            case "date":
                // Read as a field, not through a getter like the other names.
                return this.article.date;
            case "layoutStyle":
                return this.article.getLayoutStyle();
            case "listLayoutStyle":
                return this.article.getListLayoutStyleType();
            case "collectionTitle":
                return this.article.getCollectionTitle();
            case "collectionSubtitle":
                return this.article.getCollectionSubtitle();
            case "listGroupTitle":
                return this.article.getListGroupTitle();
            // Never null: a missing children list gives an empty list, and each call builds new
            // wrappers.
            case "children": {
                List<NewsArticle> children = this.article.getChildren();
                List<EvaluationNamespaceArticleWrapper> wrapped = new ArrayList<>();
                if (children != null) {
                    for (NewsArticle child : children) {
                        wrapped.add(new EvaluationNamespaceArticleWrapper(child));
                    }
                }
                return wrapped;
            }
            // Null and empty galleries are skipped: for galleries [[], [p1, p2]] the result is
            // p1's URL, and it is null when no gallery has a photo.
            case "imageUrl": {
                List<List<NewsPhoto>> galleries = this.article.getPhotoGalleries();
                if (galleries != null) {
                    for (List<NewsPhoto> gallery : galleries) {
                        if (gallery != null && !gallery.isEmpty()) {
                            return gallery.get(0).getUrl();
                        }
                    }
                }
                return null;
            }
            case "meteredPaywallAccess":
                // A new wrapper is built on every read, whatever getMeteredPaywallAccess returns.
                return new EvaluationNamespaceMeteredPaywallAccessWrapper(this.article.getMeteredPaywallAccess());
            default: {
                Map<String, Object> rawValues = this.article.getRawValues();
                // Null both when the article has no raw values and when the name is absent, so a
                // missing name looks the same as a null value.
                return rawValues != null ? rawValues.get(name) : null;
            }
        }
    }

    @Override
    public Object value(List<String> path) throws EvaluationError.EmptyName {
        // Path handling is the interface's default implementation.
        return EvaluationNamespace.DefaultImpls.value(this, path);
    }
}
