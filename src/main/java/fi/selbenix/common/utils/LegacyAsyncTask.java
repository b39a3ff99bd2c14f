/*
 * Background work shares one cached pool that makes threads as needed and reuses idle ones; a
 * Handler on the main looper delivers the result.
 */
package fi.selbenix.common.utils;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;

/** Runs work on a background thread, then hands its result to a callback on the main thread. */
public final class LegacyAsyncTask {
    private static final ExecutorService EXECUTOR = Executors.newCachedThreadPool();

    private LegacyAsyncTask() {
    }

    public static <T> void asyncTask(Function0<T> background, Function1<T, Unit> onMainThread) {
        Handler mainHandler = new Handler(Looper.getMainLooper());
        EXECUTOR.execute(() -> {
            // If background throws, nothing is posted and onMainThread never runs.
            T result = background.invoke();
            mainHandler.post(() -> onMainThread.invoke(result));
        });
    }
}
