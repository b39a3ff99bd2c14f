/*
 * Presents a metered paywall access value to expressions as three boolean names, each true only
 * when the access equals the matching constant. Any other name returns null. A null access makes
 * all three false.
 */
package fi.selbenix.maggio.library.n3k;

import fi.selbenix.maggio.library.news.NewsArticle.MeteredPaywallAccess;

import java.util.List;

public final class EvaluationNamespaceMeteredPaywallAccessWrapper implements EvaluationNamespace {
    private final MeteredPaywallAccess access;

    public EvaluationNamespaceMeteredPaywallAccessWrapper(MeteredPaywallAccess access) {
        this.access = access;
    }

    @Override
    public Object get(String name) {
        switch (name) {
            case "isFree":
                return this.access == MeteredPaywallAccess.FREE;
            case "isMetered":
                return this.access == MeteredPaywallAccess.METERED;
            case "isNoAccess":
                return this.access == MeteredPaywallAccess.NO_ACCESS;
            default:
                return null;
        }
    }

    public final MeteredPaywallAccess getAccess() {
        return this.access;
    }

    @Override
    public Object value(List<String> path) throws EvaluationError.EmptyName {
        return EvaluationNamespace.DefaultImpls.value(this, path);
    }
}
