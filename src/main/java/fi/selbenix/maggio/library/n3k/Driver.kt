/*
 * Turns news items into positioned layout lines: items are grouped into runs of related articles,
 * optionally reordered, annotated with grouping data and title rows, then sized, assigned to
 * columns and placed. Driver.process re-runs the sizing pass from the same item infos with added
 * layout modifiers when a result calls for them, first to omit placeholder images in rows made
 * only of them, then to force equal heights in carousels and configured lines.
 */
package fi.selbenix.maggio.library.n3k

import fi.selbenix.common.Log
import fi.selbenix.common.appconfig.n3k.LayoutModifiers
import fi.selbenix.common.appconfig.n3k.LayoutSpecification
import fi.selbenix.maggio.library.news.NewsArticle
import fi.selbenix.maggio.library.news.NewsItem
import fi.selbenix.maggio.library.news.banner.NewsBannerAd
import fi.selbenix.maggio.library.news.styles.NewsListCellLayoutStyle
import kotlin.math.ceil
import kotlin.math.max
import kotlin.math.min

class Driver(
    val columnCalc: ColumnPositionCalculator,
    val log: StylingLog,
    val placementCalculator: PlacementCalculator,
    val screenLayouter: ScreenLayouter,
    val sizeCalculator: SizeCalculator
) {
    /**
     * Item infos are built once here; every recursive pass below reuses them and only the
     * modifiers change.
     */
    fun process(
        items: List<NewsItem>,
        layoutSpec: LayoutSpecification
    ): List<List<ListPositionedItem>> {
        return process(itemInfos(items, screenLayouter), layoutSpec)
    }

    /**
     * Each call recomputes sizes, columns and placement from scratch, so a pass that finds new
     * modifiers discards its own placement and returns the result of the recursive call.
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
        // Checked against containsOmitPlaceholder so that the recursive pass, which carries the
        // added omissions, can skip this step.
        if (removeAdjacentPlaceholderImages != null &&
            !(layoutModifiers.containsOmitPlaceholder)
        ) {
            val omissions = removeAdjacentPlaceholderImages.makeOmitAdjacentModifiers(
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

        // Force-height modifiers are only computed on a pass that carries none yet, so the re-run
        // below returns its placement instead of adding heights again.
        if (!layoutModifiers.containsForceHeight) {
            // force uniform height in carousels
            val heightModifiersInCarousels =
                if (layoutSpec.layoutModifiers.forceUniformHeightInCarousel) {
                    findCarousels(positioned).makeForceHeightModifiers()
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

            // For each forceUniformHeight command, the lines kept above are those whose first
            // article has the command's layout style and, when requireCollection is set, a
            // collection title; each kept line is one group, so all its articles get the line's
            // tallest height.
            val forceHeightForCarouselItems =
                forceHeightBySpecularItemArray.flatMap {
                    it.makeForceHeightModifiers()
                } + heightModifiersInCarousels

            // layout again with omissions and force-height
            if (forceHeightForCarouselItems.isNotEmpty()) {
                // Force-height modifiers go in front of the existing ones, so omissions from an
                // earlier pass are kept.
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

/**
 * Combines predicates with a logical or in list order; an empty list yields a predicate that is
 * always false.
 */
private fun <T> List<(T) -> Boolean>.anyPredicate(): (T) -> Boolean = { any { predicate -> predicate(it) } }

/**
 * Two articles with equal title, subtitle and icon asset match, including when none of the three
 * is set; ads and non-articles never match.
 */
private fun areInSameCollection(
	item1: NewsItem,
	item2: NewsItem,
): Boolean {
	if ((item1.itemType == NewsItem.NewsItemType.AD) || (item2.itemType == NewsItem.NewsItemType.AD))
	{ return false }
	val article1: NewsArticle = (item1 as? NewsArticle) ?: return false
	val article2: NewsArticle = (item2 as? NewsArticle) ?: return false
	return (article1.collectionTitle == article2.collectionTitle) &&
		(article1.collectionSubtitle == article2.collectionSubtitle) &&
		(article1.collectionIconAsset == article2.collectionIconAsset)
}

/**
 * The group title is compared only when the first item's title is non-empty, so an untitled item
 * accepts a follower with any title, but not the reverse.
 */
private fun areInSameListGroup(
	item1: NewsItem,
	item2: NewsItem,
): Boolean {
	if ((item1.itemType == NewsItem.NewsItemType.AD) || (item2.itemType == NewsItem.NewsItemType.AD))
	{ return false }
	val article1: NewsArticle = (item1 as? NewsArticle) ?: return false
	val article2: NewsArticle = (item2 as? NewsArticle) ?: return false
	if (article1.layoutStyle != article2.layoutStyle) { return false }
	val title1: String? = article1.listGroupTitle
	if (!title1.isNullOrEmpty() && (article1.listGroupTitle != article2.listGroupTitle))
	{ return false }
	return true
}

/**
 * Lines whose first article is not inside a carousel, or that hold no article, are dropped; kept
 * lines give only their articles.
 */
internal fun findCarousels(lines: List<List<ListPositionedItem>>): List<List<PositionedArticle>> = lines.mapNotNull { line ->
	val articles: List<PositionedArticle> = line.mapNotNull(ListPositionedItem::article)
	val firstArticle: PositionedArticle = articles.firstOrNull() ?: return@mapNotNull null
	if (!firstArticle.isInsideCarousel) { return@mapNotNull null }
	articles
}

private fun image(id: String): (DisplayItem) -> DisplayItem.Image? = { findImage(id, it) }

/**
 * Depth-first search through Styling children, returning the first matching image in child order.
 */
private fun findImage(
	targetId: String,
	item: DisplayItem,
): DisplayItem.Image? {
	return when (item) {
		is DisplayItem.Image -> {
			item.takeIf { it.id == targetId }
		}
		is DisplayItem.Styling -> {
			item.children.map { findImage(targetId, it) }.firstOrNull { it != null }
		}
		is DisplayItem.Rectangle,
		is DisplayItem.Spacer,
		is DisplayItem.Text,
		-> {
			null
		}
	}
}

/**
 * Before each row starting with an article, a one-item title row may be inserted; the when takes
 * only the first matching case, so a carousel title wins over a collection title, which wins over
 * a small-group title. Carousel titles precede every carousel row, but a collection title appears
 * only when the row's first article is in a different collection from that of the previous article
 * row; ad rows do not update that tracked article.
 */
private fun insertTitles(lines: List<List<ItemInfo>>): List<List<ItemInfo>> {
	val newLines: ArrayList<List<ItemInfo>> = arrayListOf()
	var previousDisplayGroupArticle: NewsArticle? = null
	lines.forEach { line ->
		val item: ItemInfo? = line.firstOrNull()
		if (item is ItemInfo.Article) {
			val articleInfo: ArticleInfo = item.info
			val collectionTitle: String? = articleInfo.article.collectionTitle
			val listGroupTitle: String? = articleInfo.article.listGroupTitle
			val isFirstItemInCollection: Boolean =
				if (previousDisplayGroupArticle != null) {
					// The !! is needed because a captured var cannot be smart cast inside the
					// lambda.
					!areInSameCollection(previousDisplayGroupArticle!!, articleInfo.article)
				} else {
					true
				}
			when {
				articleInfo.isInsideCarousel && (collectionTitle != null) -> {
					newLines.add(
						listOf(
							ItemInfo.Title(
								TitleInfo(
									collectionTitle,
									collectionSubtitle = null,
									collectionIconAsset = null,
									TitleType.CAROUSEL,
									articleInfo
								)
							)
						)
					)
				}
				articleInfo.isInsideCollection && isFirstItemInCollection && (
					collectionTitle
						!= null) -> {
					newLines.add(
						listOf(
							ItemInfo.Title(
								TitleInfo(
									collectionTitle,
									articleInfo.article.collectionSubtitle,
									articleInfo.article.collectionIconAsset,
									TitleType.COLLECTION,
									articleInfo
								)
							)
						)
					)
				}
				articleInfo.isInsideSmallGroup && (listGroupTitle != null) -> {
					newLines.add(
						listOf(
							ItemInfo.Title(
								TitleInfo(
									listGroupTitle,
									collectionSubtitle = null,
									collectionIconAsset = null,
									TitleType.SMALL_LIST_GROUP,
									articleInfo
								)
							)
						)
					)
				}
			}
			previousDisplayGroupArticle = articleInfo.article
		}
		newLines.add(line)
	}
	return newLines
}

/**
 * Each run from splitGroups, after reordering, becomes one row of article or banner ad infos;
 * title rows are inserted and the rows flattened.
 */
internal fun itemInfos(
	newsItems: List<NewsItem>,
	layouter: ScreenLayouter,
): List<ItemInfo> {
	val items: Array<NewsItem> = ParentRelationshipKt.removeTopLevelDuplicatesOfChildItems(ParentRelationshipKt.collectChildren(newsItems.toList())).toTypedArray()
	val itemGroups: List<List<NewsItem>> = items.splitGroups().modifiedItemGroups(layouter)
	var globalNewsArticleIndex = 0
	val rows: List<List<ItemInfo>> = itemGroups.mapIndexed { itemGroupSectionIndex, itemGroup ->
		when (itemGroup.firstOrNull()?.itemType) {
			null -> emptyList()
			NewsItem.NewsItemType.ARTICLE -> {
				// The casts rely on splitGroups extending a run only between two NewsArticle
				// items, so longer runs hold only articles and a single-item run is cast on its
				// itemType.
				val firstItem: NewsArticle = itemGroup.first() as NewsArticle
				val size: Int = itemGroup.size
				itemGroup.mapIndexed { indexInSection, item ->
					val itemArticle: NewsArticle = item as NewsArticle
					// A carousel needs a carousel card whose run starts with a collection-titled
					// article; any other collection title means collection; a small group needs a
					// small group item whose run's first article has a list group title.
					val listItemPosition: ArticleGrouping =
						when {
							(itemArticle.listLayoutStyleType == NewsListCellLayoutStyle.CAROUSEL_CARD) &&
								(
									firstItem.collectionTitle !=
										null
									) -> {
								ArticleGrouping.INSIDE_CAROUSEL
							}
							itemArticle.collectionTitle != null -> {
								ArticleGrouping.INSIDE_COLLECTION
							}
							(itemArticle.listLayoutStyleType == NewsListCellLayoutStyle.SMALL_GROUP_ITEM) &&
								(
									firstItem.listGroupTitle !=
										null
									) -> {
								ArticleGrouping.INSIDE_SMALL_GROUP
							}
							else -> {
								ArticleGrouping.UNGROUPED
							}
						}
					// newsArticleIndex counts articles across all runs, ads excluded, while
					// itemGroupSectionIndex counts ad runs too; the last argument is the index
					// modulo the column count, so index 3 with two columns gives 1.
					val articleInfo = ArticleInfo(
						itemArticle,
						itemGroupSectionIndex,
						itemGroupSectionCount = size,
						newsArticleIndex = globalNewsArticleIndex,
						itemGroupSectionArticleIndex = indexInSection,
						indexInSection == 0,
						indexInSection == (
							size - 1
							),
						listItemPosition,
						indexInSection % layouter.numberOfColumns
					)
					globalNewsArticleIndex += 1
					ItemInfo.Article(articleInfo)
				}
			}
			NewsItem.NewsItemType.AD -> {
				itemGroup.map { item ->
					val ad: NewsBannerAd = item as NewsBannerAd
					ItemInfo.BannerAd(BannerAdInfo(ad))
				}
			}
		}
	}
	val rowsWithTitles: List<List<ItemInfo>> = insertTitles(rows)
	return rowsWithTitles.flatten()
}

/**
 * Every article in a group gets a ForceHeight at the group's tallest frame height, keyed by
 * originalIndex; groups under two articles are skipped. Heights 120, 150 and 90 all become 150.
 */
internal fun List<List<PositionedArticle>>.makeForceHeightModifiers(): List<StylingLayoutModifier> =
	flatMap { carousel ->
		val articleHeights: List<Double> = carousel.map { it.positionedItem.frame.height }
		if (articleHeights.size < 2) { return@flatMap emptyList() }
		val minMax: MinMax = articleHeights.minMax() ?: return@flatMap emptyList()
		carousel.map {
			StylingLayoutModifier.ForceHeight(it.articleItem.articleInfo.article.originalIndex, minMax.max)
		}
	}

/**
 * Keeps rows in which, for at least one configured id, every item contains that id's image with a
 * non-null image value; each article in those rows becomes an OmitPlaceholder, and non-article
 * items are skipped.
 */
internal fun LayoutModifiers.AdjacentPlaceholderImageRemoval.makeOmitAdjacentModifiers(
	items: List<ColumnPositionedItem>,
): List<StylingLayoutModifier> {
	val rowPredicate = id.map(::rowHasOnlyPlaceholders).anyPredicate()
	return items.groupBy {
		it.row
	}.filter(rowPredicate)
		.takeIf(Map<*, *>::isNotEmpty)
		?.values
		?.flatMap { row -> row.map { it.item.article?.articleInfo?.article?.originalIndex } }
		?.filterNotNull()
		?.map(StylingLayoutModifier::OmitPlaceholder)
		?: emptyList()
}

private fun List<Double>.minMax(): MinMax? =
	firstOrNull()?.let { listMin ->
		var min = listMin
		var max = min
		drop(1).forEach {
			min = min(min, it)
			max = max(max, it)
		}
		MinMax(min, max)
	}

/**
 * Applies the layouter's small group item reordering rule, if there is one, to the item groups.
 */
private fun List<List<NewsItem>>.modifiedItemGroups(layouter: ScreenLayouter): List<List<NewsItem>> =
	safeSmallGroupItemReordering(layouter)?.let { rule ->
		when (rule) {
			// FLOW_TWO_COLUMNS is the only rule; a null rule, including one replaced after an
			// exception, leaves the groups unchanged.
			LayoutModifiers.SmallGroupItemReordering.Rule.FLOW_TWO_COLUMNS -> reorderArticlesIntoTwoColumns()
		}
	} ?: this

/**
 * Reorders article groups into two columns for flow layout.
 *
 * Takes groups that start with a small group item article (with 4 or more articles) and not a banner ad.
 * Each group with children starting with small group item article is split in half and articles from the second half
 * are added to a list so that every first article is followed by the second article in same group.
 */
private fun List<List<NewsItem>>.reorderArticlesIntoTwoColumns(): List<List<NewsItem>> =
	map { group ->
		val firstItem: NewsItem? = group.firstOrNull()
		if ((firstItem == null) || (firstItem is NewsBannerAd)) {
			return@map group
		}
		val firstArticle: NewsArticle = (firstItem as? NewsArticle) ?: return@map group
		val articles = group.map { item -> item as NewsArticle }
		val isSmallGroup =
			firstArticle.listLayoutStyleType == NewsListCellLayoutStyle.SMALL_GROUP_ITEM &&
				((group).size >= 4)
		if (!isSmallGroup) {
			return@map group
		}
		// The first half takes the extra item: with five articles a to e the halves are a,b,c and
		// d,e plus a null pad, giving a,d,b,e,c; with four, a,c,b,d. The pad keeps zip from
		// dropping the last first-half article.
		val halfSize = ceil(group.size / 2.0).toInt()
		val firstHalf = articles.take(halfSize)
		val secondHalf = articles.drop(halfSize).toMutableList<NewsArticle?>()
		if (secondHalf.size < firstHalf.size) {
			secondHalf.add(null)
		}
		require(firstHalf.size == secondHalf.size)

		val result = firstHalf.zip(secondHalf).flatMap { (first, second) ->
			if (second == null) listOf(first) else listOf(first, second)
		}
		result
	}

/**
 * Rows come from groupBy and are never empty, so all never passes vacuously here.
 */
private fun rowHasOnlyPlaceholders(id: String): (entry: Map.Entry<Int, List<ColumnPositionedItem>>) -> Boolean {
	val finder = image(id)
	return { entry -> entry.value.all { finder(it.displayItem)?.image != null } }
}

/**
 * A failure reading the rule is logged and treated as no rule, so layout continues without
 * reordering.
 */
private fun safeSmallGroupItemReordering(layouter: ScreenLayouter): LayoutModifiers.SmallGroupItemReordering.Rule? =
	try {
		layouter.smallGroupItemReordering
	} catch (e: Exception) {
		Log.warn("Error in small group item reordering", e)
		null
	}

private fun shouldExtendGroup(
	item1: NewsItem,
	item2: NewsItem,
) = areInSameListGroup(item1, item2) && areInSameCollection(item1, item2)

/**
 * Each item is compared with the item just before it, not with the run's first item; a run list is
 * added to result when created and filled through the same reference. For A, B, C where only B
 * extends A, the result is [A, B], [C].
 */
private fun Array<NewsItem>.splitGroups(): List<List<NewsItem>> {
	val result = arrayListOf<List<NewsItem>>()
	var currentList = mutableListOf<NewsItem>()
	var previousItem: NewsItem? = null
	forEach {
		val previous = previousItem
		if ((previous != null) && shouldExtendGroup(previous, it)) {
			currentList.add(it)
		} else {
			currentList = mutableListOf(it)
			result.add(currentList)
		}
		previousItem = it
	}
	return result
}
