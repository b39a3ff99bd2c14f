/*
 * Bundles the services an evaluation uses with a namespace. The default withOverlayNamespace
 * returns a new DefaultContext that keeps every other service and pairs the current namespace with
 * the given one in a ReadOnlySplitNamespace.
 */
package fi.selbenix.maggio.library.n3k;

public interface EvaluationContext {
    AssetAccess getAssetAccess();

    DateFormatters getDateFormatters();

    Fonts getFonts();

    EvaluationNamespace getNamespace();

    ValueScaler getScaler();

    TypefaceMetrics getTypefaceMetrics();

    EvaluationContext withOverlayNamespace(EvaluationNamespace namespace);

    final class DefaultImpls {
        public static EvaluationContext withOverlayNamespace(EvaluationContext context, EvaluationNamespace namespace) {
            EvaluationNamespace splitNamespace = new ReadOnlySplitNamespace(context.getNamespace(), namespace);
            return new DefaultContext(context.getAssetAccess(), context.getDateFormatters(), context.getFonts(), context.getScaler(), splitNamespace, context.getTypefaceMetrics());
        }
    }
}
