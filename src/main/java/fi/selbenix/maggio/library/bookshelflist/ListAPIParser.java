/*
 * Turns list service JSON into ListAPIData with Gson, and falls back to empty data when Gson
 * yields nothing.
 */
package fi.selbenix.maggio.library.bookshelflist;

import com.google.gson.Gson;

import kotlin.jvm.internal.Intrinsics;
import java.util.Collections;

public final class ListAPIParser {
    private final Gson gson;

    public ListAPIParser(Gson gson) {
        Intrinsics.checkNotNullParameter(gson, "gson");
        this.gson = gson;
    }

    public final ListAPIData parse(String str) {
        ListAPIData listAPIData;
        Intrinsics.checkNotNullParameter(str, "json");
        try {
            Object fromJson = this.gson.fromJson(str, ListAPIData.class);
            // Gson returns null for empty input such as "". checkNotNull then throws
            // NullPointerException, which is caught below to return an empty map; other Gson
            // exceptions propagate.
            Intrinsics.checkNotNull(fromJson);
            listAPIData = (ListAPIData) fromJson;
        } catch (NullPointerException e) {
            listAPIData = new ListAPIData(Collections.emptyMap());
        }
        return listAPIData;
    }
}
