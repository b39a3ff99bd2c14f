/*
 * Adds set and copy to namespace lookup. Its default value only checks that the path is not null,
 * then reuses the read-only path walk, so writable namespaces resolve paths by the same rules.
 */
package fi.selbenix.maggio.library.n3k;

import java.util.List;

import kotlin.jvm.internal.Intrinsics;

public interface EvaluationNamespaceWritable extends EvaluationNamespace {
    EvaluationNamespaceWritable copy();

    void set(String name, Object value);

    final class DefaultImpls {
        public static Object value(EvaluationNamespaceWritable namespace, List<String> path) throws EvaluationError.EmptyName {
            Intrinsics.checkNotNullParameter(path, "path");
            return EvaluationNamespace.DefaultImpls.value(namespace, path);
        }
    }
}
