/*
 * Defines lookup by one name and by a path of names, with a shared default for the path form.
 * value walks the path from its first segment. It looks that name up, and while segments remain it
 * turns the found value into a namespace with asNamespace and continues with the next segment. An
 * empty path throws EmptyName; any other failure, such as an unknown name or a value that cannot
 * act as a namespace, makes value return null.
 */
package fi.selbenix.maggio.library.n3k;

import java.util.List;

import kotlin.jvm.internal.Intrinsics;
import kotlin.collections.CollectionsKt;
import kotlin.jvm.internal.Reflection;

public interface EvaluationNamespace {
    Object get(String name);

    Object value(List<String> path) throws EvaluationError.EmptyName;

    final class DefaultImpls {
        /**
         * Resolves the head segment passed as lastElement, then recurses into the result with the
         * remaining segments in prefixPath. Example: ["section", "name"] looks up "section", then
         * "name" inside it.
         */
        private static Object contextValue(EvaluationNamespace namespace, String lastElement, List<String> prefixPath) throws EvaluationError.BadType, NameLookupInContextFailed {
            Object name = namespace.get(lastElement);
            if (name == null) {
                throw new NameLookupInContextFailed(lastElement, null);
            }
            String first = (String) CollectionsKt.firstOrNull(prefixPath);
            if (first != null) {
                EvaluationNamespace asNamespace = ExpressionEvaluatorKt.asNamespace(name);
                if (asNamespace == null) {
                    // Raised outside the try, so it reaches value, which swallows it.
                    throw new EvaluationError.BadType("EvaluationNamespace", Reflection.getOrCreateKotlinClass(name.getClass()).toString());
                }
                try {
                    Object it = contextValue(asNamespace, first, CollectionsKt.drop(prefixPath, 1));
                    name = it == null ? name : it;
                } catch (Exception e) {
                    // An inner failure is rewrapped under this level's segment name.
                    throw new NameLookupInContextFailed(lastElement, e);
                }
            }
            return name;
        }

        public static Object value(EvaluationNamespace namespace, List<String> path) throws EvaluationError.EmptyName {
            Intrinsics.checkNotNullParameter(path, "path");
            String first = (String) CollectionsKt.firstOrNull(path);
            if (first == null) {
                // The only error that reaches the caller.
                throw EvaluationError.EmptyName.INSTANCE;
            }
            Object name = null;
            try {
                name = contextValue(namespace, first, CollectionsKt.drop(path, 1));
            } catch (Exception ignored) {
            }
            return name;
        }
    }
}
