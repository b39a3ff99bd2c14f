/*
 * Gson-mapped root of a page's crossword data, holding the list read from the "crosswords" key.
 */
package fi.selbenix.maggio.reader.crosswords;

import androidx.annotation.NonNull;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

import kotlin.jvm.internal.Intrinsics;

public final class CrosswordsPageModel {
    @NonNull
    @SerializedName("crosswords")
    private final ArrayList<CrosswordsModel> crosswords;

    public CrosswordsPageModel(@NonNull ArrayList<CrosswordsModel> crosswords) {
        Intrinsics.checkNotNullParameter(crosswords, "crosswords");
        this.crosswords = crosswords;
    }

    public final ArrayList<CrosswordsModel> getCrosswords() {
        return this.crosswords;
    }
}
