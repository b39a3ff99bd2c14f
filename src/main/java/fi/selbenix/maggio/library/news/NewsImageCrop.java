/*
 * Crop shapes for news images. Gson maps the JSON string "circle" to CIRCLE, and getEntries
 * returns the constants as a list built once.
 */
package fi.selbenix.maggio.library.news;

import com.google.gson.annotations.SerializedName;

import kotlin.ResultKt;
import kotlin.enums.EnumEntries;

public enum NewsImageCrop {
    @SerializedName("circle")
    CIRCLE;

    private static final EnumEntries<NewsImageCrop> ENTRIES = kotlin.enums.EnumEntriesKt.enumEntries(values());

    public static EnumEntries<NewsImageCrop> getEntries() {
        return ENTRIES;
    }
}
