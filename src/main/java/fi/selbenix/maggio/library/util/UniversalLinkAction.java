/*
 * Enumerates the actions a universal link can result in; getEntries returns one entries list,
 * built once from values() when the class is initialized.
 */
package fi.selbenix.maggio.library.util;

import kotlin.enums.EnumEntriesKt;
import kotlin.enums.EnumEntries;

public enum UniversalLinkAction {
    ARTICLE_PRESENTED,
    EDITION_PRESENTED,
    SECTION_NAVIGATION,
    SIGN_IN,
    REGISTER_USER,
    PURCHASE_FLOW,
    NOT_HANDLED;

    private static final EnumEntries $ENTRIES = EnumEntriesKt.enumEntries(values());

    public static EnumEntries getEntries() {
        return $ENTRIES;
    }
}
