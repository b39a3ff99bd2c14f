package fi.selbenix.maggio.library.bookshelflist;

import fi.selbenix.common.ExecutorPool;
import io.reactivex.Single;
import io.reactivex.SingleEmitter;

import java.io.File;
import java.util.concurrent.Executor;

import kotlin.jvm.internal.Intrinsics;

/**
 * File-backed cache of a raw list response string. cache and delete return at once and do their
 * work later on the shared filesystem executor.
 */
public final class ListAPICache {
    private final Executor fsExecutor;
    private final ListAPICachePersistence persistence;

    public static void lambdaCache(ListAPICache listAPICache, String str) {
        cacheData(listAPICache, str);
    }

    public static void lambdaDelete(ListAPICache listAPICache) {
        deleteFile(listAPICache);
    }

    public static void lambdaReadExecute(ListAPICache listAPICache, SingleEmitter singleEmitter) {
        readOnExecutor(listAPICache, singleEmitter);
    }

    public static void lambdaReadPersistence(ListAPICache listAPICache, SingleEmitter singleEmitter) {
        readFromPersistence(listAPICache, singleEmitter);
    }

    public ListAPICache(File file) {
        this(new ListAPICacheFile(file));
    }

    public ListAPICache(ListAPICachePersistence listAPICachePersistence) {
        Intrinsics.checkNotNullParameter(listAPICachePersistence, "persistence");
        this.persistence = listAPICachePersistence;
        this.fsExecutor = ExecutorPool.INSTANCE.getFsExecutor();
    }

    private static final void cacheData(ListAPICache listAPICache, String str) {
        Intrinsics.checkNotNullParameter(listAPICache, "this$0");
        Intrinsics.checkNotNullParameter(str, "$data");
        listAPICache.persistence.save(str);
    }

    private static final void deleteFile(ListAPICache listAPICache) {
        Intrinsics.checkNotNullParameter(listAPICache, "this$0");
        listAPICache.persistence.delete();
    }

    private static final void readOnExecutor(ListAPICache listAPICache, SingleEmitter singleEmitter) {
        Intrinsics.checkNotNullParameter(listAPICache, "this$0");
        // Moves the read onto fsExecutor, off the subscribing thread.
        listAPICache.fsExecutor.execute(() -> readFromPersistence(listAPICache, singleEmitter));
    }

    /**
     * Emits the stored string. A null result or any exception from persistence goes to onError, so
     * a missing cache shows up as an error and never as an empty value.
     */
    private static final void readFromPersistence(ListAPICache listAPICache, SingleEmitter singleEmitter) {
        Intrinsics.checkNotNullParameter(listAPICache, "this$0");
        try {
            String read = listAPICache.persistence.read();
            Intrinsics.checkNotNull(read);
            singleEmitter.onSuccess(read);
        } catch (Exception e) {
            singleEmitter.onError(e);
        }
    }

    public final void cache(String str) {
        Intrinsics.checkNotNullParameter(str, "data");
        // Returns before the write happens, and no completion or failure is reported to the
        // caller.
        this.fsExecutor.execute(() -> cacheData(this, str));
    }

    public final void delete() {
        // Queued like cache(), so it returns before the delete happens.
        this.fsExecutor.execute(() -> deleteFile(this));
    }

    public final Single<String> read() {
        // Nothing is read until something subscribes, and each subscription reads again.
        Single<String> create = Single.create(e -> readOnExecutor(this, e));
        Intrinsics.checkNotNullExpressionValue(create, "create(...)");
        return create;
    }
}
