/*
 * Gson-mapped model of one crossword box, read from short JSON keys. It holds its bounds, an
 * active flag, neighbour indices keyed by direction and optional word-boundary flags. nextNeighbor
 * and prevNeighbor combine the flags with the neighbour map to step through a word along one
 * orientation. They return null at a word boundary or where no neighbour exists in that direction.
 */
package fi.selbenix.maggio.reader.crosswords;

import android.graphics.RectF;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.Map;

import kotlin.jvm.internal.Intrinsics;

public final class CrosswordsBoxModel {
    @NonNull
    @SerializedName("id")
    private final String id;
    /**
     * Four floats read by rect() as left, top, right, bottom.
     */
    @NonNull
    @SerializedName("b")
    private final ArrayList<Float> bounds;
    @SerializedName("a")
    private final boolean active;
    /**
     * Direction keys "l", "r", "d" and "u" map to indices that CrosswordsModel.wordForBox looks up
     * in its boxes list.
     */
    @NonNull
    @SerializedName("n")
    private final Map<String, Integer> neighbors;
    /**
     * May be absent from the JSON; each is*Word* check treats null as no flags set.
     */
    @Nullable
    @SerializedName("f")
    private final ArrayList<String> flags;

    public CrosswordsBoxModel(@NonNull String id, @NonNull ArrayList<Float> bounds, boolean active, @NonNull Map<String, Integer> neighbors, @Nullable ArrayList<String> flags) {
        Intrinsics.checkNotNullParameter(id, "id");
        Intrinsics.checkNotNullParameter(bounds, "bounds");
        Intrinsics.checkNotNullParameter(neighbors, "neighbors");

        this.id = id;
        this.bounds = bounds;
        this.active = active;
        this.neighbors = neighbors;
        this.flags = flags;
    }

    public final boolean getActive() {
        return this.active;
    }

    public final ArrayList<Float> getBounds() {
        return this.bounds;
    }

    public final ArrayList<String> getFlags() {
        return this.flags;
    }

    public final String getId() {
        return this.id;
    }

    public final Map<String, Integer> getNeighbors() {
        return this.neighbors;
    }

    /**
     * Returns null when the map has no "l" entry, which callers treat as no neighbour.
     */
    public final Integer leftNeighbor() {
        return this.neighbors.get("l");
    }

    public final Integer rightNeighbor() {
        return this.neighbors.get("r");
    }

    public final Integer downNeighbor() {
        return this.neighbors.get("d");
    }

    public final Integer upNeighbor() {
        return this.neighbors.get("u");
    }

    public final boolean isVerticalWordStart() {
        ArrayList<String> localFlags = this.flags;
        return localFlags != null ? localFlags.contains("v_ws") : false;
    }

    public final boolean isVerticalWordEnd() {
        ArrayList<String> localFlags = this.flags;
        return localFlags != null ? localFlags.contains("v_we") : false;
    }

    public final boolean isHorizontalWordStart() {
        ArrayList<String> localFlags = this.flags;
        return localFlags != null ? localFlags.contains("h_ws") : false;
    }

    public final boolean isHorizontalWordEnd() {
        ArrayList<String> localFlags = this.flags;
        return localFlags != null ? localFlags.contains("h_we") : false;
    }

    /**
     * Stops at a word end even if a neighbour exists, so a word never runs into an adjacent one.
     * VERTICAL follows "d" and HORIZONTAL follows "r".
     */
    public final Integer nextNeighbor(@NonNull CrosswordsOrientation orientation) {
        Intrinsics.checkNotNullParameter(orientation, "orientation");

        switch (orientation) {
            case VERTICAL:
                if (this.isVerticalWordEnd()) {
                    return null;
                } else {
                    return this.downNeighbor();
                }
            case HORIZONTAL:
                if (this.isHorizontalWordEnd()) {
                    return null;
                } else {
                    return this.rightNeighbor();
                }
        }

        // Reached only if the switch matched neither constant; a null orientation is already
        // rejected by the check above.
        throw new IllegalStateException();
    }

    /**
     * Mirror of nextNeighbor: a word-start flag returns null, otherwise it follows "u" or "l".
     */
    public final Integer prevNeighbor(@NonNull CrosswordsOrientation orientation) {
        Intrinsics.checkNotNullParameter(orientation, "orientation");

        switch (orientation) {
            case VERTICAL:
                if (this.isVerticalWordStart()) {
                    return null;
                } else {
                    return this.upNeighbor();
                }
            case HORIZONTAL:
                if (this.isHorizontalWordStart()) {
                    return null;
                } else {
                    return this.leftNeighbor();
                }
        }

        throw new IllegalStateException();
    }

    public final RectF rect() {
        return new RectF(this.bounds.get(0), this.bounds.get(1), this.bounds.get(2), this.bounds.get(3));
    }
}
