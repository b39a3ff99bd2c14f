/*
 * Maps a tab identifier to a book library tab: only "front_page" gives Tab.FEATURED, and every
 * other identifier gives null.
 */
package fi.selbenix.maggio.library.books;

import fi.selbenix.booklibraryui.Tab;

import kotlin.jvm.internal.Intrinsics;

public final class BooksConfigKt {
    public static final Tab tabFromIdentifier(String tabIdentifier) {
        Intrinsics.checkNotNullParameter(tabIdentifier, "tabIdentifier");
        if (Intrinsics.areEqual(tabIdentifier, "front_page")) {
            return Tab.FEATURED;
        }
        return null;
    }
}
