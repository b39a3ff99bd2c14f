package fi.selbenix.common;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Executor;

public final class UiThreadExecutor implements Executor {
    public static final UiThreadExecutor INSTANCE = new UiThreadExecutor();

    private static final Handler handler;

    static {
        // Handler creation can throw, for example outside Android.
        Handler mainHandler = null;
        try {
            mainHandler = new Handler(Looper.getMainLooper());
        }
        catch (Exception ignored) {
            // Ignored intentionally
        }
        handler = mainHandler;
    }

    private UiThreadExecutor(){}

    @Override
    public void execute(Runnable command) {
        Handler handler = UiThreadExecutor.handler;
        // Without a handler, commands are silently dropped. Posted commands always run later, even
        // when called from the main thread.
        if(handler != null) {
            handler.post(command);
        }
    }
}
