/*
 * Exposes one RxJava Scheduler, built once when the class loads, that runs scheduled work on the
 * UI executor from ExecutorPool.
 */
package fi.selbenix.common.rx;

import fi.selbenix.common.ExecutorPool;
import io.reactivex.Scheduler;
import io.reactivex.schedulers.Schedulers;

import kotlin.jvm.internal.Intrinsics;

public final class UiScheduler {
    public static final UiScheduler INSTANCE = new UiScheduler();
    public static final Scheduler scheduler;

    static {
        // Schedulers.from wraps the executor, so scheduled work runs on that executor's threads.
        Scheduler from = Schedulers.from(ExecutorPool.INSTANCE.getUiExecutor());
        Intrinsics.checkNotNullExpressionValue(from, "from(...)");
        scheduler = from;
    }

    private UiScheduler() {
    }

    public static Scheduler getScheduler() {
        return scheduler;
    }
}
