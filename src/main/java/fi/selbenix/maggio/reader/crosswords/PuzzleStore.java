/*
 * Persists puzzle fill state to a single file path using two executors. File checks, reads and
 * writes run on the file-system executor. Results are delivered through the main-thread executor,
 * where the loaded state is applied to the view model before the completion runs. Saving snapshots
 * the view model's fill state on the caller's thread, then serializes and writes it in the
 * background.
 */
package fi.selbenix.maggio.reader.crosswords;

import androidx.annotation.NonNull;

import fi.selbenix.common.Helpers;

import java.io.File;
import java.util.Map;
import java.util.concurrent.Executor;

import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.functions.Function1;

public final class PuzzleStore {

    private final String path;
    private final Executor fileSystemExecutor;
    private final Executor mainThreadExecutor;

    public PuzzleStore(@NonNull String path, @NonNull Executor fileSystemExecutor, @NonNull Executor mainThreadExecutor) {
        Intrinsics.checkNotNullParameter(path, "path");
        Intrinsics.checkNotNullParameter(fileSystemExecutor, "fileSystemExecutor");
        Intrinsics.checkNotNullParameter(mainThreadExecutor, "mainThreadExecutor");

        this.path = path;
        this.fileSystemExecutor = fileSystemExecutor;
        this.mainThreadExecutor = mainThreadExecutor;
    }

    // Reified inline helper; not callable from Java
    public final <T> T cast(Object obj) {
        Intrinsics.throwUndefinedForReified();
        throw null;
    }

    /**
     * The completion receives a Boolean and is invoked on the file-system executor, not the main
     * thread.
     */
    public final void exists(@NonNull Function1 completion) {
        Intrinsics.checkNotNullParameter(completion, "completion");

        fileSystemExecutor.execute(() -> checkExists(completion));
    }

    private void checkExists(Function1 completion) {
        completion.invoke(new File(this.path).exists());
    }

    public final void loadState(@NonNull PuzzleViewModel viewModel, @NonNull Function1 completion) {
        Intrinsics.checkNotNullParameter(viewModel, "viewModel");
        Intrinsics.checkNotNullParameter(completion, "completion");

        fileSystemExecutor.execute(() -> loadStateFromDisk(viewModel, completion));
    }

    /**
     * A missing file still completes, passing the untouched view model. If the file exists but
     * reading returns null or the data is not a Map, no completion is posted.
     */
    private void loadStateFromDisk(PuzzleViewModel viewModel, Function1 completion) {
        if(new File(this.path).exists()) {
            byte[] data = Helpers.loadBytesFromDisk(new File(this.path));
            if(data != null) {
                Object deserialized = Helpers.deserialize(data);
                Map map = deserialized instanceof Map ? (Map) deserialized : null;
                if(map != null) {
                    this.mainThreadExecutor.execute(() -> applyState(viewModel, map, completion));
                }
            }
        } else {
            this.mainThreadExecutor.execute(() -> notifyLoaded(completion, viewModel));
        }
    }

    /**
     * Runs on the main thread, so setFillState and the completion both happen there.
     */
    private static final void applyState(PuzzleViewModel viewModel, Map state, Function1 completion) {
        viewModel.setFillState(state);
        completion.invoke(viewModel);
    }

    private static final void notifyLoaded(Function1 completion, PuzzleViewModel viewModel) {
        completion.invoke(viewModel);
    }

    public final void saveState(@NonNull PuzzleViewModel viewModel) {
        Intrinsics.checkNotNullParameter(viewModel, "viewModel");

        // fillState() is called here on the caller's thread before the hand-off, so the background
        // write uses the map returned at call time.
        Map<String, String> state = viewModel.fillState();
        fileSystemExecutor.execute(() -> writeState(state));
    }

    /**
     * When serialization returns null, nothing is written and any existing file stays as it was.
     */
    private void writeState(Map state) {
        byte[] data = Helpers.serialize(state);
        if(data != null) {
            Helpers.saveBytesToDisk(new File(this.path), data);
        }
    }

}
