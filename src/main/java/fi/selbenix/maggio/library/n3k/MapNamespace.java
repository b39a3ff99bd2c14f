package fi.selbenix.maggio.library.n3k;

import java.util.List;
import java.util.Map;

import kotlin.LazyKt__LazyKt;
import kotlin.collections.EmptyMap;
import kotlin.io.FilesKt__UtilsKt;

/**
 * Lookup over a plain map. A name that is not present returns null.
 */
public final class MapNamespace implements EvaluationNamespace {
    private Map<String, ? extends Object> values;

    public MapNamespace(Map<String, ? extends Object> values) {
        LazyKt__LazyKt.checkNotNullParameter(values, "values");
        this.values = values;
    }

    public MapNamespace() {
        this(EmptyMap.INSTANCE);
    }

    public final Map<String,Object> getValues() {
        return (Map<String, Object>) this.values;
    }

    @Override
    public Object get(String name) {
        LazyKt__LazyKt.checkNotNullParameter(name, "name");
        return this.values.get(name);
    }

    /**
     * Keys in other win on a clash. For example, {a=1,b=2} overridden with {b=3} gives {a=1,b=3}.
     * The merged map replaces values.
     */
    public final void overrideWith(MapNamespace other) {
        LazyKt__LazyKt.checkNotNullParameter(other, "other");
        Map merged = FilesKt__UtilsKt.toMutableMap(this.values);
        merged.putAll(other.values);
        this.values = merged;
    }

    @Override
    public Object value(List<String> names) throws EvaluationError.EmptyName {
        return EvaluationNamespace.DefaultImpls.value(this, names);
    }
}
