/*
 * Common type for entries in a news list. Each item says through getItemType whether it is an
 * article or an ad.
 */
package fi.selbenix.maggio.library.news;

import kotlin.ResultKt;
import kotlin.enums.EnumEntries;

public interface NewsItem {

    public enum NewsItemType {
        ARTICLE,
        AD;

        private static final EnumEntries<NewsItemType> ENTRIES = kotlin.enums.EnumEntriesKt.enumEntries(values());

        public static EnumEntries<NewsItemType> getEntries() {
            return ENTRIES;
        }
    }

    NewsItemType getItemType();
}
