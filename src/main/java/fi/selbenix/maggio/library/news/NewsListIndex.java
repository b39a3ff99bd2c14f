/*
 * An immutable row-and-item pair that can serve as a map key or set element, because equals and
 * hashCode both depend on exactly those two ints.
 */
package fi.selbenix.maggio.library.news;

import java.util.Objects;

/**
 * The place of a view in the laid-out news list: its row, and the item within that row.
 */
public final class NewsListIndex {
    private final int row;
    private final int item;

    public NewsListIndex(int row, int item) {
        this.row = row;
        this.item = item;
    }

    public int getRow() {
        return row;
    }

    public int getItem() {
        return item;
    }

    @Override
    public boolean equals(Object other) {
        // Equal only when both row and item match; instanceof also makes null compare unequal.
        return other instanceof NewsListIndex && ((NewsListIndex) other).row == row && ((NewsListIndex) other).item == item;
    }

    @Override
    public int hashCode() {
        // Hashes the same two fields that equals compares, so equal indexes get equal hashes.
        return Objects.hash(row, item);
    }
}
