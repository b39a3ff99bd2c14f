/*
 * Implements ScheduledRunner by posting the function, after the given delay in milliseconds, to
 * the handler of the current thread's looper. The function then runs on that looper's thread, not
 * on the caller's stack.
 */
package fi.selbenix.maggio.library.paywall;

import fi.selbenix.common.utils.AndroidVersionUtils;

import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.functions.Function0;

final class HandlerRunner implements ScheduledRunner {
    public HandlerRunner() {
    }

    private static final void runScheduled(Function0 function) {
        Intrinsics.checkNotNullParameter(function, "$function");
        function.invoke();
    }

    @Override // fi.selbenix.maggio.library.paywall.ScheduledRunner
    public void schedule(long delay, Function0 function) {
        Intrinsics.checkNotNullParameter(function, "function");
        AndroidVersionUtils.currentLooperHandler().postDelayed(() -> runScheduled(function), delay);
    }
}
