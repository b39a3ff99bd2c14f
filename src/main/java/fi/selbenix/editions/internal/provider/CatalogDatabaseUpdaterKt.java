/*
 * Provides one shared coroutine dispatcher backed by a single-thread executor. Every coroutine
 * dispatched to it therefore runs on the same thread, one task at a time, in the order the tasks
 * are queued.
 */
package fi.selbenix.editions.internal.provider;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import kotlin.jvm.internal.Intrinsics;

import kotlinx.coroutines.ExecutorCoroutineDispatcher;
import kotlinx.coroutines.ExecutorCoroutineDispatcherImpl;

public final class CatalogDatabaseUpdaterKt {
    private static final ExecutorCoroutineDispatcher fsWriteContext;

    static {
        ExecutorService singleThreadExecutor = Executors.newSingleThreadExecutor();
        Intrinsics.checkNotNullExpressionValue(singleThreadExecutor, "newSingleThreadExecutor(...)");
        fsWriteContext = new ExecutorCoroutineDispatcherImpl(singleThreadExecutor);
    }

    public static final ExecutorCoroutineDispatcher getFsWriteContext() {
        return fsWriteContext;
    }
}
