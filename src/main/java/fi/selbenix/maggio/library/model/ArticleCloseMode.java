/*
 * Close modes for an article, each holding its lowercase string form, e.g. SECTION_NAME has value
 * section_name, plus a prebuilt entries list.
 */
package fi.selbenix.maggio.library.model;

import kotlin.ResultKt;
import kotlin.enums.EnumEntries;

public enum ArticleCloseMode {
    CLOSE_BUTTON("close_button"),
    SECTION_NAME("section_name");

    private static final EnumEntries $ENTRIES = kotlin.enums.EnumEntriesKt.enumEntries(values());
    private final String value;

    ArticleCloseMode(String value) {
        this.value = value;
    }

    public static EnumEntries getEntries() {
        return $ENTRIES;
    }

    public final String getValue() {
        return this.value;
    }
}
