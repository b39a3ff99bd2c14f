/*
 * Units a size can be given in; Gson maps the JSON strings "pt", "px" and "sp" to these constants
 * through their SerializedName tags.
 */
package fi.selbenix.common.appconfig.n3k;

import com.google.gson.annotations.SerializedName;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

public enum SizeUnit {
    @SerializedName("pt")
    PT,
    @SerializedName("px")
    PX,
    @SerializedName("sp")
    SP;

    private static final EnumEntries<SizeUnit> ENTRIES = EnumEntriesKt.enumEntries(values());

    public static EnumEntries<SizeUnit> getEntries() {
        return ENTRIES;
    }
}
