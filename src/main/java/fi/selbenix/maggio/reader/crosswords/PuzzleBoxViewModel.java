/*
 * Mutable per-box display state for the puzzle view. Index, id and rectangle are fixed at
 * construction. Background colour, focus and the entered character can be changed through setters.
 * The character is a non-null String, checked in both the constructor and setChar.
 */
package fi.selbenix.maggio.reader.crosswords;

import android.graphics.Rect;

import androidx.annotation.NonNull;

import kotlin.jvm.internal.Intrinsics;

public final class PuzzleBoxViewModel {
    private final int idx;
    private final String id;
    private final Rect rect;
    private int backgroundColor;
    private boolean hasFocus;
    @NonNull
    private String char_;

    public PuzzleBoxViewModel(int idx, @NonNull String id, @NonNull Rect rect, int backgroundColor, boolean hasFocus, @NonNull String char_) {
        Intrinsics.checkNotNullParameter(id, "id");
        Intrinsics.checkNotNullParameter(rect, "rect");
        Intrinsics.checkNotNullParameter(char_, "char");
        this.idx = idx;
        this.id = id;
        this.rect = rect;
        this.backgroundColor = backgroundColor;
        this.hasFocus = hasFocus;
        this.char_ = char_;
    }

    public final int getBackgroundColor() {
        return this.backgroundColor;
    }

    @NonNull
    public final String getChar() {
        return this.char_;
    }

    public final boolean getHasFocus() {
        return this.hasFocus;
    }

    @NonNull
    public final String getId() {
        return this.id;
    }

    public final int getIdx() {
        return this.idx;
    }

    @NonNull
    public final Rect getRect() {
        return this.rect;
    }

    public final void setBackgroundColor(int backgroundColor) {
        this.backgroundColor = backgroundColor;
    }

    public final void setChar(@NonNull String char_) {
        Intrinsics.checkNotNullParameter(char_, "<set-?>");
        this.char_ =  char_;
    }

    public final void setHasFocus(boolean hasFocus) {
        this.hasFocus = hasFocus;
    }
}
