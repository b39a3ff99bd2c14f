/*
 * Keeps one FeedStylingController per string key, created lazily through a factory installed with
 * setFactory. getFeedStylingController returns the cached controller for a key, or builds and
 * caches a new one. invalidateFeedStylingController drops a key so that the next lookup builds a
 * fresh controller. setFactory must run before any lookup of a key that is not yet cached.
 */
package fi.selbenix.maggio.library.n3k;

import fi.selbenix.common.Log;

import java.util.HashMap;

import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.functions.Function0;

public final class FeedStylingControllerHolder {
    public static final FeedStylingControllerHolder INSTANCE = new FeedStylingControllerHolder();

    /**
     * Cache shared by every caller; an entry stays until its key is invalidated.
     */
    private static final HashMap<String,FeedStylingController> store = new HashMap<>();

    private static Function0<? extends FeedStylingController> factory;

    private FeedStylingControllerHolder() {
    }

    public static final FeedStylingController getFeedStylingController(String key) {
        Intrinsics.checkNotNullParameter(key, "key");

        FeedStylingController it = store.get(key);

        if (it == null) {
            Function0<? extends FeedStylingController> function0 = factory;
            // Also throws when the factory returns null, so a null controller is never cached.
            if (function0 == null || (it = (FeedStylingController) function0.invoke()) == null) {
                throw new IllegalStateException("FeedStylingControllerHolder factory not set");
            }

            Log.debug("creating new FeedStylingController");
            store.put(key, it);
        }

        return it;
    }

    public static final void invalidateFeedStylingController(String key) {
        Intrinsics.checkNotNullParameter(key, "key");
        store.remove(key);
    }

    public static final void setFactory(Function0<? extends FeedStylingController> factory) {
        Intrinsics.checkNotNullParameter(factory, "factory");
        FeedStylingControllerHolder.factory = factory;
    }
}
