/*
 * Three horizontal sides produced by TextAlignment.getSide, where both centered and justified text
 * map to CENTER.
 */
package fi.selbenix.common.appconfig.n3k;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

public enum TextSide {
    LEFT,
    RIGHT,
    CENTER;

    private static final EnumEntries<TextSide> ENTRIES = EnumEntriesKt.enumEntries(values());

    public static EnumEntries<TextSide> getEntries() {
        return ENTRIES;
    }
}
