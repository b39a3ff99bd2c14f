/*
 * A watchdog around one Cronet UrlRequest. Nothing is armed until enableTimeouts stores the
 * request; after that each schedule call replaces the pending task. The disabled flag, read and
 * set under the handler's lock, lets the timeout path run at most once and blocks any later
 * rescheduling.
 */
package fi.selbenix.common.urldownload;

import org.chromium.net.UrlRequest;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * Cancels a running request that makes no progress for the given time. Each progress report
 * starts the wait again; disableTimeouts ends it.
 */
public final class CronetRequestTimeoutHandler {
    /**
     * One daemon thread serves every handler, so it never keeps the process alive, and a slow
     * onTimeout delays other handlers' timeouts.
     */
    private static final ScheduledExecutorService timer = Executors.newSingleThreadScheduledExecutor(runnable -> {
        Thread thread = new Thread(runnable, "cronet-request-timeouts");
        thread.setDaemon(true);
        return thread;
    });

    private final long timeoutMillis;
    private final Runnable onTimeout;
    private UrlRequest request;
    private ScheduledFuture<?> pending;
    private boolean disabled;

    /**
     * @param onTimeout runs, before the request is canceled, when the time runs out
     */
    public CronetRequestTimeoutHandler(long timeoutMillis, Runnable onTimeout) {
        this.timeoutMillis = timeoutMillis;
        this.onTimeout = onTimeout;
    }

    public synchronized void enableTimeouts(UrlRequest request) {
        this.request = request;
        schedule();
    }

    public synchronized void onProgress() {
        schedule();
    }

    public synchronized void disableTimeouts() {
        disabled = true;
        if (pending != null) {
            pending.cancel(false);
            pending = null;
        }
    }

    private void schedule() {
        // A timeout of 0 or less means no watchdog: nothing is ever scheduled.
        if (disabled || request == null || timeoutMillis <= 0) {
            return;
        }
        if (pending != null) {
            pending.cancel(false);
        }
        pending = timer.schedule(this::timeOut, timeoutMillis, TimeUnit.MILLISECONDS);
    }

    private void timeOut() {
        UrlRequest timedOut;
        synchronized (this) {
            if (disabled) {
                return;
            }
            disabled = true;
            timedOut = request;
        }
        // onTimeout and cancel run after the lock is released, so a callback they set off can call
        // disableTimeouts without waiting on this lock.
        onTimeout.run();
        timedOut.cancel();
    }
}
