/*
 * Defines the records that items pass through during feed layout. ItemInfo values go into the size
 * calculator and come out as SizedItem at the origin. They gain a row as ColumnPositionedItem and
 * end as ListPositionedItem rows inside LayoutOutput. ArticleInfo, TitleInfo and BannerAdInfo are
 * also evaluation namespaces: each maps a fixed set of names to values for layout expressions and
 * returns null for any other name.
 */
package fi.selbenix.maggio.library.n3k

import fi.selbenix.common.appconfig.ColorGroup
import fi.selbenix.common.appconfig.n3k.ItemLayout
import fi.selbenix.maggio.library.news.NewsArticle
import fi.selbenix.maggio.library.news.banner.NewsBannerAd

/** A feed item to lay out: an article, a title that the driver inserted, or a banner ad slot. */
sealed class ItemInfo {
    data class Article(val info: ArticleInfo) : ItemInfo()
    data class Title(val info: TitleInfo) : ItemInfo()
    data class BannerAd(val info: BannerAdInfo) : ItemInfo()
}

/** An article and its place in the feed; expressions read it as self.articleInfo. */
data class ArticleInfo(
    val article: NewsArticle,
    val itemGroupSectionIndex: Int,
    val itemGroupSectionCount: Int,
    val newsArticleIndex: Int,
    val itemGroupSectionArticleIndex: Int,
    val isFirstInSection: Boolean,
    val isLastInSection: Boolean,
    val grouping: ArticleGrouping,
    val columnIndex: Int,
) : EvaluationNamespace {
    /**
     * Derived from grouping, so expressions can test a Boolean instead of comparing names.
     */
    val isInsideCarousel: Boolean get() = grouping == ArticleGrouping.INSIDE_CAROUSEL
    val isInsideCollection: Boolean get() = grouping == ArticleGrouping.INSIDE_COLLECTION
    val isInsideSmallGroup: Boolean get() = grouping == ArticleGrouping.INSIDE_SMALL_GROUP

    /**
     * grouping is given as its enum name in a String, so an expression comparing it must match the
     * case. Only the article's position data is reachable here, not the article itself.
     */
    override fun get(name: String): Any? = when (name) {
        "itemGroupSectionIndex" -> itemGroupSectionIndex
        "itemGroupSectionCount" -> itemGroupSectionCount
        "newsArticleIndex" -> newsArticleIndex
        "itemGroupSectionArticleIndex" -> itemGroupSectionArticleIndex
        "isFirstInSection" -> isFirstInSection
        "isLastInSection" -> isLastInSection
        "grouping" -> grouping.name
        "columnIndex" -> columnIndex
        "isInsideCarousel" -> isInsideCarousel
        "isInsideCollection" -> isInsideCollection
        "isInsideSmallGroup" -> isInsideSmallGroup
        else -> null
    }

    /**
     * Uses EvaluationNamespace's shared default for path lookups, as the other info types and
     * ScreenLayouter do.
     */
    override fun value(path: List<String>): Any? = EvaluationNamespace.DefaultImpls.value(this, path)
}

enum class TitleType { CAROUSEL, COLLECTION, SMALL_LIST_GROUP }

/** A title row above a carousel, collection or small group; expressions read it as self.titleInfo. */
data class TitleInfo(
    val title: String,
    val collectionSubtitle: String?,
    val collectionIconAsset: Any?,
    val type: TitleType,
    val articleInfo: ArticleInfo,
) : EvaluationNamespace {
    /**
     * articleInfo is returned as the namespace object itself, so
     * self.titleInfo.articleInfo.columnIndex reads through to ArticleInfo.get.
     */
    override fun get(name: String): Any? = when (name) {
        "title" -> title
        "collectionSubtitle" -> collectionSubtitle
        "collectionIconAsset" -> collectionIconAsset
        "type" -> type.name
        "articleInfo" -> articleInfo
        else -> null
    }

    override fun value(path: List<String>): Any? = EvaluationNamespace.DefaultImpls.value(this, path)
}

/** A banner ad slot; banner layouts read it as self.titleInfo. */
data class BannerAdInfo(val bannerAd: NewsBannerAd) : EvaluationNamespace {
    /**
     * The id is turned into a String, so expressions can compare it or concatenate it as text.
     */
    override fun get(name: String): Any? = when (name) {
        "id" -> bannerAd.id.toString()
        "adProvider" -> bannerAd.adProvider
        else -> null
    }

    override fun value(path: List<String>): Any? = EvaluationNamespace.DefaultImpls.value(this, path)
}

/**
 * The result of layout selection. SizeCalculator drops an Ignore item silently and a NotFound item
 * with a warning, and lays out a Layout item with the layout it carries.
 */
sealed class SelectedLayout {
    object Ignore : SelectedLayout()
    object NotFound : SelectedLayout()
    data class Layout(val itemLayout: ItemLayout) : SelectedLayout()
}

data class ArticleItem(val articleInfo: ArticleInfo)

data class TitleItem(val titleInfo: TitleInfo)

data class BannerAdItem(val bannerAdInfo: BannerAdInfo)

/** An item laid out at the origin: the size calculator's output. */
data class SizedItem(val itemInfo: ItemInfo, val positionedItem: PositionedItem) {
    /**
     * Non-null only for articles. ColumnPositionCalculator relies on this to give titles and
     * banners a row of their own.
     */
    val article: ArticleItem? get() = (itemInfo as? ItemInfo.Article)?.let { ArticleItem(it.info) }
}

/** A sized item with the row it goes in. */
data class ColumnPositionedItem(val row: Int, val item: SizedItem) {
    val displayItem: DisplayItem get() = item.positionedItem.displayItem
}

data class PositionedArticle(val positionedItem: PositionedItem, val articleItem: ArticleItem, val isInsideCarousel: Boolean)

data class PositionedTitle(val positionedItem: PositionedItem, val titleItem: TitleItem)

data class PositionedBannerAd(val positionedItem: PositionedItem, val bannerAdItem: BannerAdItem)

/** One item of a row in the feed, with its frame in the feed. */
sealed class ListPositionedItem {
    abstract val positionedItem: PositionedItem
    /**
     * Only the Article case overrides this, so callers can pick out articles without matching on
     * the subclass.
     */
    open val article: PositionedArticle? get() = null

    data class Article(val positionedArticle: PositionedArticle) : ListPositionedItem() {
        override val positionedItem: PositionedItem get() = positionedArticle.positionedItem
        override val article: PositionedArticle get() = positionedArticle
    }

    data class SectionTitle(val title: PositionedTitle) : ListPositionedItem() {
        override val positionedItem: PositionedItem get() = title.positionedItem
    }

    data class BannerAd(val bannerAd: PositionedBannerAd) : ListPositionedItem() {
        override val positionedItem: PositionedItem get() = bannerAd.positionedItem
    }
}

/** A feed's layout: its rows, and the background colour of the screen layout that made it. */
data class LayoutOutput(
    val backgroundColor: ColorGroup?,
    val positionedItems: List<List<ListPositionedItem>>,
)
