/*
 * Turns sized items into feed rows in two passes. ColumnPositionCalculator gives each item a row
 * number in input order, then PlacementCalculator turns those rows into frames in feed
 * coordinates. Both read the width, margin, gutter and spacing of a ScreenLayouter.
 */
package fi.selbenix.maggio.library.n3k

/**
 * Puts sized items into rows: articles share a row while their widths fit between the margins,
 * the articles of one carousel share one row (which scrolls sideways), and titles and banners
 * each take a row of their own.
 */
class ColumnPositionCalculator(private val screenLayouter: ScreenLayouter) {
    fun position(items: List<SizedItem>): List<ColumnPositionedItem> {
        // Starting at -1 makes the first item open row 0.
        var row = -1
        var right = 0.0
        var previous: SizedItem? = null
        return items.map { item ->
            val width = item.positionedItem.frame.width
            val last = previous
            // right + width is where this item's right edge would fall. A new row starts when that
            // does not fit, or when the two items cannot share a row.
            if (last == null || !sharesRow(last, item, right + width)) {
                row += 1
                right = 0.0
            }
            // A gutter is added after every item, so the fit test for the next item includes the
            // gap before it.
            right += width + screenLayouter.gutter
            previous = item
            ColumnPositionedItem(row, item)
        }
    }

    /**
     * Example: width 300 with gutter 10 fits two 145-wide articles (145 + 10 + 145 = 300) but not
     * a third. Carousel articles ignore width and join only a previous carousel article of the
     * same section. The 0.5 absorbs rounding.
     */
    private fun sharesRow(previous: SizedItem, item: SizedItem, right: Double): Boolean {
        val previousInfo = previous.article?.articleInfo ?: return false
        val info = item.article?.articleInfo ?: return false
        if (previousInfo.isInsideCarousel || info.isInsideCarousel) {
            return previousInfo.isInsideCarousel && info.isInsideCarousel &&
                previousInfo.itemGroupSectionIndex == info.itemGroupSectionIndex
        }
        return right <= screenLayouter.width + 0.5
    }
}

/**
 * Gives each row its place in the feed: rows go down from the top, rowSpacing apart, each as tall
 * as its tallest item; items go right from the margin, gutter apart.
 */
class PlacementCalculator(private val screenLayouter: ScreenLayouter) {
    fun position(columns: List<ColumnPositionedItem>): List<List<ListPositionedItem>> {
        var y = 0.0
        // groupBy keeps input order within a row, and the sorted map puts the rows in row-number
        // order.
        return columns.groupBy { it.row }.toSortedMap().values.map { row ->
            var x = screenLayouter.margin
            val top = y
            // y moves past the tallest item before this row's items are placed, so every item in
            // the row is top-aligned at top.
            y += row.maxOf { it.item.positionedItem.frame.height } + screenLayouter.rowSpacing
            row.map { column ->
                val sized = column.item.positionedItem
                val frame = LayoutRect(x, top, sized.frame.width, sized.frame.height)
                x += sized.frame.width + screenLayouter.gutter
                // Copies the sized item with its new frame, keeping its display item and children.
                listPositioned(column.item.itemInfo, sized.copy(frame = frame))
            }
        }
    }

    private fun listPositioned(itemInfo: ItemInfo, positionedItem: PositionedItem): ListPositionedItem = when (itemInfo) {
        is ItemInfo.Article -> ListPositionedItem.Article(
            PositionedArticle(positionedItem, ArticleItem(itemInfo.info), itemInfo.info.isInsideCarousel)
        )
        is ItemInfo.Title -> ListPositionedItem.SectionTitle(PositionedTitle(positionedItem, TitleItem(itemInfo.info)))
        is ItemInfo.BannerAd -> ListPositionedItem.BannerAd(PositionedBannerAd(positionedItem, BannerAdItem(itemInfo.info)))
    }
}
