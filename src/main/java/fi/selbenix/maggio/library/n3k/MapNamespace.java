/*
 * Read-only name lookup backed by a map; an absent name gives null, and multi-part lookups go
 * through the interface's default value implementation. overrideWith layers another namespace's
 * entries on top by swapping in a merged copy.
 */
package fi.selbenix.maggio.library.n3k;

import java.util.List;
import java.util.Map;

import kotlin.jvm.internal.Intrinsics;
import kotlin.collections.MapsKt;

public final class MapNamespace implements EvaluationNamespace {
    private Map<String, ? extends Object> values;

    public MapNamespace(Map<String, ? extends Object> values) {
        Intrinsics.checkNotNullParameter(values, "values");
        this.values = values;
    }

    public MapNamespace() {
        this(MapsKt.emptyMap());
    }

    public final Map<String,Object> getValues() {
        return (Map<String, Object>) this.values;
    }

    @Override
    public Object get(String name) {
        Intrinsics.checkNotNullParameter(name, "name");
        return this.values.get(name);
    }

    public final void overrideWith(MapNamespace other) {
        Intrinsics.checkNotNullParameter(other, "other");
        // The merge goes into a new map, so the previous map is left unmodified and other's
        // entries win; for example, {a:1,b:2} overridden with {b:3} gives {a:1,b:3}.
        Map merged = MapsKt.toMutableMap(this.values);
        merged.putAll(other.values);
        this.values = merged;
    }

    @Override
    public Object value(List<String> names) throws EvaluationError.EmptyName {
        return EvaluationNamespace.DefaultImpls.value(this, names);
    }
}
