/*
 * Gathers the image display items from a list of positioned articles, walking into styling
 * containers so that nested images are found too. findImages takes each article's top-level
 * display item and hands that list to the recursive search, which keeps images in depth-first list
 * order.
 */
package fi.selbenix.maggio.library.n3k;

import androidx.startup.StartupException;

import java.util.ArrayList;
import java.util.List;

import kotlin.jvm.internal.Intrinsics;
import kotlin.collections.CollectionsKt;
import kotlin.collections.CollectionsKt;
import kotlin.collections.EmptyList;

public final class FeedStylingControllerKt {
    // Collects all images, descending into styling containers
    private static final List<DisplayItem.Image> findDisplayItemImages(List<? extends DisplayItem> items) {
        ArrayList<DisplayItem.Image> images = new ArrayList<>();
        for (DisplayItem item : items) {
            List found;
            if (item instanceof DisplayItem.Image) {
                found = kotlin.collections.CollectionsKt.listOf(item);
            } else if (item instanceof DisplayItem.Styling) {
                found = findDisplayItemImages(((DisplayItem.Styling) item).getChildren());
            } else if ((item instanceof DisplayItem.Text) || (item instanceof DisplayItem.Rectangle) || (item instanceof DisplayItem.Spacer)) {
                found = EmptyList.INSTANCE;
            } else {
                throw new kotlin.NoWhenBranchMatchedException();
            }
            // Example: [Styling(children [Text, Image A]), Image B] yields [A, B], because the
            // styling's images are appended before B is reached.
            images.addAll(found);
        }
        return images;
    }

    static final List<DisplayItem.Image> findImages(List<PositionedArticle> positionedArticles) {
        ArrayList<DisplayItem> displayItems = new ArrayList<>(positionedArticles.size());
        for (PositionedArticle article : positionedArticles) {
            displayItems.add(article.getPositionedItem().getDisplayItem());
        }
        return findDisplayItemImages(displayItems);
    }
}
