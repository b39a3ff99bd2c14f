/*
 * Writable namespace layered over three sources. Lookups try the overrides first, then the
 * constants, then the base. Writes go to both the base and the overrides, so a written name
 * shadows a constant from then on. copy() copies the base and overrides, and copies the constants
 * only when they are writable.
 */
package fi.selbenix.maggio.library.n3k;

import java.util.List;

public final class BindingsNamespace implements EvaluationNamespaceWritable {
    /**
     * Not final only in shape: copy() builds a fresh instance with its own copied base.
     */
    private EvaluationNamespaceWritable base;

    private final EvaluationNamespace constants;

    /**
     * Reassigned by copy() right after construction, replacing the empty overrides with a copy of
     * the source's.
     */
    private SplitNamespace overrides;

    public BindingsNamespace(EvaluationNamespaceWritable base, EvaluationNamespace constants) {
        this.base = base;
        this.constants = constants;

        // Every instance starts with empty overrides; copy() gives the copy its own copy of them.
        this.overrides = new SplitNamespace(EmptyNamespace.INSTANCE);
    }

    @Override
    public EvaluationNamespaceWritable copy() {
        EvaluationNamespaceWritable namespaceWritable = this.base.copy();
        // Read-only constants are shared between the copy and this instance rather than copied.
        EvaluationNamespaceWritable constants = this.constants instanceof EvaluationNamespaceWritable ? (EvaluationNamespaceWritable) this.constants : null;
        EvaluationNamespace copiedConstants = constants != null ? constants.copy() : null;
        BindingsNamespace copy = new BindingsNamespace(namespaceWritable, copiedConstants != null ? copiedConstants : this.constants);
        copy.overrides = (SplitNamespace) this.overrides.copy();
        return copy;
    }

    @Override
    public Object get(String name) {
        Object bindingName = this.overrides.get(name);
        // A null result counts as absent, so a binding set to null falls through to constants and
        // then base.
        if (bindingName != null) {
            return bindingName;
        }
        Object constant = this.constants.get(name);
        return constant != null ? constant : this.base.get(name);
    }

    @Override
    public void set(String name, Object value) {
        // Example: constants hold x=1; after set("x", 2), get("x") returns 2 from the overrides,
        // and the base also holds 2.
        this.base.set(name, value);
        this.overrides.set(name, value);
    }

    @Override
    public Object value(List<String> path) throws EvaluationError.EmptyName {
        return EvaluationNamespaceWritable.DefaultImpls.value(this, path);
    }
}
