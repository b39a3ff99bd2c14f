/*
 * Writable namespace that reads and writes straight through to the map it was given, so whoever
 * holds that map sees every set. copy wraps the map returned by copyMutableMap in a new namespace.
 */
package fi.selbenix.maggio.library.n3k;

import java.util.List;
import java.util.Map;

import kotlin.jvm.internal.Intrinsics;

public final class MutableMapNamespace implements EvaluationNamespaceWritable {
    private Map<String,Object> values;

    public MutableMapNamespace(Map<String, Object> values) {
        Intrinsics.checkNotNullParameter(values, "values");
        this.values = values;
    }

    public final Map<String,Object> getValues() {
        return this.values;
    }

    @Override
    public Object get(String name) {
        Intrinsics.checkNotNullParameter(name, "name");
        return this.values.get(name);
    }

    @Override
    public void set(String name, Object value) {
        Intrinsics.checkNotNullParameter(name, "name");
        // A null value is stored as an entry, but get then returns null, exactly as it does for an
        // absent name.
        this.values.put(name, value);
    }

    @Override
    public Object value(List<String> names) throws EvaluationError.EmptyName {
        return EvaluationNamespaceWritable.DefaultImpls.value(this, names);
    }

    @Override
    public MutableMapNamespace copy() {
        Map map = EvaluationNamespaceKt.copyMutableMap(this.values);
        return new MutableMapNamespace(map);
    }
}
