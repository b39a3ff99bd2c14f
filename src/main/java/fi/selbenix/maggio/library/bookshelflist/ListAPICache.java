/*
 * Caches list service data as a single string behind a ListAPICachePersistence, doing all storage
 * work on the shared file-system executor from ExecutorPool. cache and delete only queue their
 * work and return at once. read returns a Single that, on each subscription, queues a read and
 * emits either the stored string or the failure. The static lambda methods expose the same bodies
 * as static entry points that take the cache instance explicitly.
 */
package fi.selbenix.maggio.library.bookshelflist;

import fi.selbenix.common.ExecutorPool;
import io.reactivex.Single;
import io.reactivex.SingleEmitter;

import java.io.File;
import java.util.concurrent.Executor;

import kotlin.jvm.internal.Intrinsics;

public final class ListAPICache {
    private final Executor fsExecutor;
    private final ListAPICachePersistence persistence;

    public static void lambdaCache(ListAPICache listAPICache, String data) {
        cacheData(listAPICache, data);
    }

    public static void lambdaDelete(ListAPICache listAPICache) {
        deleteFile(listAPICache);
    }

    public static void lambdaReadExecute(ListAPICache listAPICache, SingleEmitter emitter) {
        readOnExecutor(listAPICache, emitter);
    }

    public static void lambdaReadPersistence(ListAPICache listAPICache, SingleEmitter emitter) {
        readFromPersistence(listAPICache, emitter);
    }

    /**
     * Convenience constructor that stores the data in the given file through ListAPICacheFile.
     */
    public ListAPICache(File file) {
        this(new ListAPICacheFile(file));
    }

    public ListAPICache(ListAPICachePersistence listAPICachePersistence) {
        Intrinsics.checkNotNullParameter(listAPICachePersistence, "persistence");
        this.persistence = listAPICachePersistence;
        this.fsExecutor = ExecutorPool.INSTANCE.getFsExecutor();
    }

    private static final void cacheData(ListAPICache listAPICache, String data) {
        Intrinsics.checkNotNullParameter(listAPICache, "this$0");
        Intrinsics.checkNotNullParameter(data, "$data");
        listAPICache.persistence.save(data);
    }

    private static final void deleteFile(ListAPICache listAPICache) {
        Intrinsics.checkNotNullParameter(listAPICache, "this$0");
        listAPICache.persistence.delete();
    }

    /**
     * Runs on the subscribing thread and only hands the work to the executor; the emitter is
     * completed later from there.
     */
    private static final void readOnExecutor(ListAPICache listAPICache, SingleEmitter emitter) {
        Intrinsics.checkNotNullParameter(listAPICache, "this$0");
        listAPICache.fsExecutor.execute(() -> readFromPersistence(listAPICache, emitter));
    }

    private static final void readFromPersistence(ListAPICache listAPICache, SingleEmitter emitter) {
        Intrinsics.checkNotNullParameter(listAPICache, "this$0");
        try {
            String data = listAPICache.persistence.read();
            // A null read fails checkNotNull with NullPointerException, which the catch reports
            // through onError like any other read failure.
            Intrinsics.checkNotNull(data);
            emitter.onSuccess(data);
        } catch (Exception e) {
            emitter.onError(e);
        }
    }

    public final void cache(String data) {
        Intrinsics.checkNotNullParameter(data, "data");
        // Returns before the save runs; nothing is signalled when it finishes.
        this.fsExecutor.execute(() -> cacheData(this, data));
    }

    public final void delete() {
        this.fsExecutor.execute(() -> deleteFile(this));
    }

    public final Single<String> read() {
        return Single.create(emitter -> readOnExecutor(this, emitter));
    }
}
