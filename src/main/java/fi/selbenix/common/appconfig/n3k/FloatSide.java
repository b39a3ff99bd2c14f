/*
 * Two side constants whose JSON forms, set by Gson's @SerializedName, are the single letters "l"
 * and "r" rather than the constant names.
 */
package fi.selbenix.common.appconfig.n3k;

import com.google.gson.annotations.SerializedName;

import kotlin.ResultKt;
import kotlin.enums.EnumEntries;

public enum FloatSide {
    @SerializedName("l")
    LEFT,
    @SerializedName("r")
    RIGHT;

    private static final /* synthetic */ EnumEntries $ENTRIES = kotlin.enums.EnumEntriesKt.enumEntries(values());

    public static EnumEntries getEntries() {
        return $ENTRIES;
    }
}
