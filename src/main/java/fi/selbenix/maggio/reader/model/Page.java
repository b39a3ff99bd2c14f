package fi.selbenix.maggio.reader.model;

import androidx.annotation.Nullable;

/**
 * One page of an issue as its metadata lists it: its number, its image and optional crosswords
 * file (both relative to the folder) and its size.
 */
public final class Page {
    private final String id;
    private final int number;
    private final String imagePath;
    private final Size size;
    @Nullable
    private final String crosswordsPath;

    public Page(String id, int number, String imagePath, Size size, @Nullable String crosswordsPath) {
        this.id = id;
        this.number = number;
        this.imagePath = imagePath;
        this.size = size;
        this.crosswordsPath = crosswordsPath;
    }

    public String getId() {
        return id;
    }

    public int getNumber() {
        return number;
    }

    public String getImagePath() {
        return imagePath;
    }

    public Size getSize() {
        return size;
    }

    @Nullable
    public String getCrosswordsPath() {
        return crosswordsPath;
    }
}
