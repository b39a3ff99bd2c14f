package fi.selbenix.maggio.library.books;

import fi.selbenix.booklibraryui.Tab;

import kotlin.LazyKt__LazyKt;

public final class BooksConfigKt {
    /**
     * Only "front_page" is recognised; any other identifier gives null.
     */
    public static final Tab tabFromIdentifier(String tabIdentifier) {
        LazyKt__LazyKt.checkNotNullParameter(tabIdentifier, "tabIdentifier");
        if (LazyKt__LazyKt.areEqual(tabIdentifier, "front_page")) {
            return Tab.FEATURED;
        }
        return null;
    }
}
