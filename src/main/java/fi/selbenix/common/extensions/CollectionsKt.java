/*
 * Two static list helpers: flatten merges a list of maps into one insertion-ordered map and skips
 * null maps, while prefix returns at most the first i elements of a list.
 */
package fi.selbenix.common.extensions;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kotlin.jvm.internal.Intrinsics;

public final class CollectionsKt {
    public static final <K, V> Map<K, V> flatten(List<? extends Map<K, ? extends V>> list) {
        Intrinsics.checkNotNullParameter(list, "<this>");
        Map<K, V> map = new LinkedHashMap<>();
        Iterator<? extends Map<K, ? extends V>> it = list.iterator();
        while (it.hasNext()) {
            Map<K, ? extends V> map2 = it.next();
            if (map2 != null) {
                // On duplicate keys the later map wins, e.g. [{a=1}, {a=2}] yields {a=2}.
                map.putAll(map2);
            }
        }
        return map;
    }

    public static final <T> List<T> prefix(List<? extends T> list, int i) {
        Intrinsics.checkNotNullParameter(list, "<this>");
        if (i < list.size()) {
            // subList returns a view backed by the input list, not a copy; a negative i reaches
            // this branch and subList throws.
            return (List<T>) list.subList(0, i);
        }
        return (List<T>) list.subList(0, list.size());
    }
}
