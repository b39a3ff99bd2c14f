/*
 * Read-only namespace that layers local values over constants: a name is looked up locally first
 * and falls back to constants. Nothing in it writes to either namespace.
 */
package fi.selbenix.maggio.library.n3k;

import java.util.List;

import kotlin.jvm.internal.Intrinsics;

public final class ReadOnlySplitNamespace implements EvaluationNamespace {
    private final EvaluationNamespace constants;
    private final EvaluationNamespace localValues;

    public ReadOnlySplitNamespace(EvaluationNamespace constants, EvaluationNamespace localValues) {
        Intrinsics.checkNotNullParameter(constants, "constants");
        Intrinsics.checkNotNullParameter(localValues, "localValues");

        this.constants = constants;
        this.localValues = localValues;
    }

    public final EvaluationNamespace getConstants() {
        return this.constants;
    }

    public final EvaluationNamespace getLocalValues() {
        return this.localValues;
    }

    @Override
    public Object get(String name) {
        Intrinsics.checkNotNullParameter(name, "name");

        Object obj = this.localValues.get(name);

        // The fallback triggers on a null result, so a local entry whose value is null cannot hide
        // a constant of the same name.
        if (obj == null) {
            return this.constants.get(name);
        }
        return obj;
    }

    @Override
    public Object value(List<String> names) throws EvaluationError.EmptyName {
        return EvaluationNamespace.DefaultImpls.value(this, names);
    }
}
