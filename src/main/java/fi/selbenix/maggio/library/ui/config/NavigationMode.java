/*
 * Navigation modes read through Gson, which maps the lowercase JSON names to constants, e.g.
 * "with_buttons" to WITH_BUTTONS; entries is built once.
 */
package fi.selbenix.maggio.library.ui.config;

import com.google.gson.annotations.SerializedName;
import kotlin.ResultKt;
import kotlin.enums.EnumEntries;

public enum NavigationMode {
    @SerializedName("auto") AUTO, @SerializedName("tabbed") TABBED, @SerializedName("menu") MENU, @SerializedName("with_buttons") WITH_BUTTONS;

    private static final EnumEntries entries = kotlin.enums.EnumEntriesKt.enumEntries(values());

    public static EnumEntries getEntries() {
        return entries;
    }
}
