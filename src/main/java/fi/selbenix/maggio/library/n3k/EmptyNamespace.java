/*
 * Namespace that holds no names: get always returns null, so any non-empty path gives null, and
 * one shared INSTANCE exists behind a private constructor.
 */
package fi.selbenix.maggio.library.n3k;

import java.util.List;

public final class EmptyNamespace implements EvaluationNamespace {

    @Override
    public Object value(List<String> path) throws EvaluationError.EmptyName {
        return EvaluationNamespace.DefaultImpls.value(this, path);
    }

    private EmptyNamespace() {
    }

    @Override
    public Object get(String name) {
        return null;
    }

    public static final EmptyNamespace INSTANCE = new EmptyNamespace();
}
