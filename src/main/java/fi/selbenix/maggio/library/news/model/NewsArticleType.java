/*
 * Distinguishes normal news articles from feature articles. getEntries exposes both constants as a
 * Kotlin EnumEntries list.
 */
package fi.selbenix.maggio.library.news.model;

import kotlin.ResultKt;
import kotlin.enums.EnumEntries;

public enum NewsArticleType {
    NORMAL,
    FEATURE;

    private static final EnumEntries entries = kotlin.enums.EnumEntriesKt.enumEntries(values());

    public static EnumEntries getEntries() {
        return entries;
    }
}
