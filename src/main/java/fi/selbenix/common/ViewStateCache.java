/*
 * Keeps one lazily built value per View and forgets it when that View detaches from its window,
 * using a single shared attach-state listener that removes both the entry and itself.
 */
package fi.selbenix.common;

import android.view.View;

import java.util.LinkedHashMap;
import java.util.Map;

import kotlin.jvm.functions.Function0;

public final class ViewStateCache<T> {
    private final Map<View, T> cache = new LinkedHashMap<>();

    private final View.OnAttachStateChangeListener listener = new View.OnAttachStateChangeListener() {
        @Override
        public void onViewAttachedToWindow(View v) {
        }

        @Override
        public void onViewDetachedFromWindow(View v) {
            ViewStateCache.this.cache.remove(v);
            v.removeOnAttachStateChangeListener(this);
        }
    };

    public final T getOrPut(View view, Function0<? extends T> defaultValue) {
        Map<View, T> cache = this.cache;
        T v = cache.get(view);
        // A stored null counts as missing, so the factory runs again and the listener is added
        // again for that view.
        if(v == null) {
            v = defaultValue.invoke();
            view.addOnAttachStateChangeListener(listener);
            cache.put(view, v);
        }
        return v;
    }
}
