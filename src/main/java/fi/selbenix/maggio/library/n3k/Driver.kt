package fi.selbenix.maggio.library.n3k

import fi.selbenix.common.appconfig.n3k.LayoutModifiers
import fi.selbenix.common.appconfig.n3k.LayoutSpecification
import fi.selbenix.maggio.library.news.NewsItem

class Driver(
    val columnCalc: ColumnPositionCalculator,
    val log: StylingLog,
    val placementCalculator: PlacementCalculator,
    val screenLayouter: ScreenLayouter,
    val sizeCalculator: SizeCalculator
) {
    fun process(
        items: List<NewsItem>,
        layoutSpec: LayoutSpecification
    ): List<List<ListPositionedItem>> {
        return process(itemInfos(items, screenLayouter), layoutSpec)
    }

    /**
     * Each extra pass restarts from the same itemInfos with more modifiers. The recursion ends
     * when a pass adds nothing, or when the modifiers already contain the kind being added.
     */
    private fun process(
        itemInfos: List<ItemInfo>,
        layoutSpec: LayoutSpecification,
        layoutModifiers: StylingLayoutModifiers = StylingLayoutModifiers.empty
    ): List<List<ListPositionedItem>> {

        val items = sizeCalculator.displayItems(itemInfos, layoutModifiers)
        val columns = columnCalc.position(items)

        val removeAdjacentPlaceholderImages: LayoutModifiers.AdjacentPlaceholderImageRemoval? =
            layoutSpec.layoutModifiers.removeAdjacentPlaceholderImages
        if (removeAdjacentPlaceholderImages != null &&
            !(layoutModifiers.containsOmitPlaceholder)
        ) {
            // Omissions are applied and the layout redone before placement, so height forcing
            // always measures columns with the placeholders already removed.
            val omissions = makeOmitAdjacentModifiers(
                removeAdjacentPlaceholderImages,
                columns
            )
            if (omissions.isNotEmpty()) {
                return process(
                    itemInfos = itemInfos,
                    layoutSpec = layoutSpec,
                    layoutModifiers = layoutModifiers.adding(omissions)
                )
            }
        }

        val positioned = placementCalculator.position(columns)

        if (!layoutModifiers.containsForceHeight) {
            // force uniform height in carousels
            val heightModifiersInCarousels =
                if (layoutSpec.layoutModifiers.forceUniformHeightInCarousel) {
                    makeForceHeightModifiers(findCarousels(positioned))
                } else {
                    emptyList()
                }

            // force height for columns whose first article matches a command
            val forceHeightBySpecularItemArray =
                layoutSpec.layoutModifiers.forceUniformHeight.map { command ->
                    positioned.mapNotNull { column ->
                        column.mapNotNull { it.article }.takeIf { articles ->
                            articles.firstOrNull()?.articleItem?.articleInfo?.article?.let { article ->
                                article.layoutStyle == command.listLayoutStyle &&
                                        (!command.requireCollection || article.collectionTitle != null)
                            } == true
                        }
                    }
                }

            val forceHeightForCarouselItems =
                forceHeightBySpecularItemArray.flatMap {
                    makeForceHeightModifiers(it)
                } + heightModifiersInCarousels

            // layout again with omissions and force-height
            if (forceHeightForCarouselItems.isNotEmpty()) {
                // The force-height modifiers are prepended to the existing ones, so omissions from
                // an earlier pass still apply in this layout.
                return process(
                    itemInfos = itemInfos,
                    layoutSpec = layoutSpec,
                    layoutModifiers = StylingLayoutModifiers(
                        modifiers = forceHeightForCarouselItems +
                            layoutModifiers.modifiers
                    )
                )
            }
        }

        return positioned
    }
}
