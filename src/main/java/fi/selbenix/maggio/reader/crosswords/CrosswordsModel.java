/*
 * Gson-mapped model of one crossword: its id, bounds, coordinate-space string and the list of
 * boxes. Boxes refer to each other by index into that list. wordForBox uses those indices to
 * collect the ids of every box in the word through a selected box. It walks forward and then
 * backward along one orientation.
 */
package fi.selbenix.maggio.reader.crosswords;

import android.graphics.RectF;

import androidx.annotation.NonNull;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

import kotlin.jvm.internal.Intrinsics;

public final class CrosswordsModel {
    @NonNull
    @SerializedName("id")
    private final String id;
    @NonNull
    @SerializedName("bounds")
    private final ArrayList<Float> bounds;
    @NonNull
    @SerializedName("coordinate_space")
    private final String coordinateSpace;
    @NonNull
    @SerializedName("boxes")
    private final ArrayList<CrosswordsBoxModel> boxes;

    public CrosswordsModel(@NonNull String id, @NonNull ArrayList<Float> bounds, @NonNull String coordinateSpace, @NonNull ArrayList<CrosswordsBoxModel> boxes) {
        Intrinsics.checkNotNullParameter(id, "id");
        Intrinsics.checkNotNullParameter(bounds, "bounds");
        Intrinsics.checkNotNullParameter(coordinateSpace, "coordinateSpace");
        Intrinsics.checkNotNullParameter(boxes, "boxes");
        this.id = id;
        this.bounds = bounds;
        this.coordinateSpace = coordinateSpace;
        this.boxes = boxes;
    }

    public final ArrayList<Float> getBounds() {
        return this.bounds;
    }

    public final ArrayList<CrosswordsBoxModel> getBoxes() {
        return this.boxes;
    }

    public final String getCoordinateSpace() {
        return this.coordinateSpace;
    }

    public final String getId() {
        return this.id;
    }

    public final RectF rect() {
        return new RectF(this.bounds.get(0), this.bounds.get(1), this.bounds.get(2), this.bounds.get(3));
    }

    /**
     * The result starts with the selected box, then lists the boxes after it in reading order,
     * then the boxes before it, nearest first. Example: selecting the middle of A-B-C gives [B, C,
     * A]. idx must be a valid index into boxes.
     */
    public final ArrayList<String> wordForBox(int idx, @NonNull CrosswordsOrientation orientation) {
        Intrinsics.checkNotNullParameter(orientation, "orientation");

        ArrayList<String> word = new ArrayList<>();
        CrosswordsBoxModel box = this.boxes.get(idx);
        word.add(box.getId());

        Integer neighbor = box.nextNeighbor(orientation);
        while(neighbor != null) {
            CrosswordsBoxModel neighborBox = this.boxes.get(neighbor);
            word.add(neighborBox.getId());

            neighbor = neighborBox.nextNeighbor(orientation);
        }

        // Walk backwards starting again from the selected box
        neighbor = box.prevNeighbor(orientation);
        while(neighbor != null) {
            CrosswordsBoxModel neighborBox = this.boxes.get(neighbor);
            word.add(neighborBox.getId());

            neighbor = neighborBox.prevNeighbor(orientation);
        }

        return word;
    }
}
