/*
 * Holds process-wide executors, each created once in the static initializer and shared by every
 * caller. The getters return those same instances, and nothing here shuts them down. Callers pick
 * an executor by the work involved: serialized CPU work, unbounded parallel CPU work, serialized
 * file work, bounded network work, or work posted to the UI.
 */
package fi.selbenix.common;

import androidx.annotation.NonNull;

import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import kotlin.jvm.internal.Intrinsics;

public final class ExecutorPool {

    public static final ExecutorPool INSTANCE = new ExecutorPool();

    @NonNull
    public static final Executor cpuExecutor;
    @NonNull
    public static final Executor cpuPoolExecutor;
    @NonNull
    public static final Executor fsExecutor;
    @NonNull
    public static final Executor networkCpuPool;
    @NonNull
    public static final Executor uiExecutor = UiThreadExecutor.INSTANCE;

    static {
        // A single worker runs tasks one at a time, in submission order.
        ExecutorService newSingleThreadExecutor = Executors.newSingleThreadExecutor();
        Intrinsics.checkNotNullExpressionValue(newSingleThreadExecutor, "newSingleThreadExecutor(...)");
        cpuExecutor = newSingleThreadExecutor;

        // The cached pool creates threads on demand with no upper limit and reuses idle ones.
        ExecutorService newCachedThreadPool = Executors.newCachedThreadPool();
        Intrinsics.checkNotNullExpressionValue(newCachedThreadPool, "newCachedThreadPool(...)");
        cpuPoolExecutor = newCachedThreadPool;
        // A single thread also serializes file-system tasks.
        fsExecutor = Executors.newSingleThreadExecutor();
        // At most 10 tasks run at once. Any further tasks wait in the executor's queue.
        ExecutorService newFixedThreadPool = Executors.newFixedThreadPool(10);
        Intrinsics.checkNotNullExpressionValue(newFixedThreadPool, "newFixedThreadPool(...)");
        networkCpuPool = newFixedThreadPool;
    }

    private ExecutorPool() {

    }

    @NonNull
    public static Executor getCpuExecutor() {
        return cpuExecutor;
    }

    @NonNull
    public static Executor getCpuPoolExecutor() {
        return cpuPoolExecutor;
    }

    @NonNull
    public static Executor getFsExecutor() {
        return fsExecutor;
    }

    @NonNull
    public static Executor getNetworkCpuPool() {
        return networkCpuPool;
    }

    @NonNull
    public static Executor getUiExecutor() {
        return uiExecutor;
    }
}
