/*
 * Single-box edit field for the puzzle that wraps the IME input connection so certain key presses
 * reach a listener as well as the text. Delete pressed on a box that was already empty asks the
 * listener to go back. Tab asks it to switch orientation. The wrapped connection forwards every
 * key event to the normal handling first and returns that result unchanged.
 */
package fi.selbenix.maggio.reader.crosswords;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnectionWrapper;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatEditText;

import java.util.Objects;

import kotlin.jvm.internal.Intrinsics;

@SuppressLint("ViewConstructor")
public final class PuzzleBoxTextView extends AppCompatEditText {

    public interface PuzzleBoxTextViewListener {
        public void switchOrientation();
        public void goBack();
    }

    private final PuzzleBoxTextViewListener listener;

    public PuzzleBoxTextView(@NonNull Context context, @NonNull PuzzleBoxTextViewListener listener) {
        super(Objects.requireNonNull(context, "context"), null);
        this.listener = Objects.requireNonNull(listener, "listener");
    }

    /**
     * Wraps whatever connection the base class creates; checkNotNull throws if the base returns
     * none.
     */
    @Override
    public android.view.inputmethod.InputConnection onCreateInputConnection(@NonNull EditorInfo outAttrs) {
        Intrinsics.checkNotNullParameter(outAttrs, "outAttrs");

        android.view.inputmethod.InputConnection connection = super.onCreateInputConnection(outAttrs);
        Intrinsics.checkNotNull(connection);
        return new InputConnection(connection, true);
    }

    public final class InputConnection extends InputConnectionWrapper {

        public InputConnection(@NonNull android.view.inputmethod.InputConnection target, boolean mutable) {
            super(Objects.requireNonNull(target, "target"), mutable);
        }

        @Override
        public boolean sendKeyEvent(@NonNull KeyEvent event) {
            Intrinsics.checkNotNullParameter(event, "event");

            // Captured before the key is applied, because a delete on a single character would
            // otherwise make the box look empty and trigger a go-back too early.
            boolean wasEmpty = String.valueOf(PuzzleBoxTextView.this.getText()).length() == 0;
            boolean handled = super.sendKeyEvent(event);
            // Only key-down is acted on, so the matching key-up does not fire the listener a
            // second time.
            if (event.getAction() == KeyEvent.ACTION_DOWN) {
                switch (event.getKeyCode()) {
                    case KeyEvent.KEYCODE_DEL:
                        // Posted so goBack runs after the current key event has finished, and only
                        // when the box held no text before this delete.
                        PuzzleBoxTextView.this.post(() -> {
                            if (wasEmpty) {
                                PuzzleBoxTextView.this.listener.goBack();
                            }
                        });
                        break;
                    case KeyEvent.KEYCODE_TAB:
                        // Runs immediately on the calling thread, unlike the delete case.
                        PuzzleBoxTextView.this.listener.switchOrientation();
                        break;
                }
            }
            return handled;
        }

    }
}
