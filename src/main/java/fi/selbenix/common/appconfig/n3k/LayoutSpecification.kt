/*
 * Top of the feed layout model. Ordered lists choose by first match, either on a layout's
 * conditional or on a screen layout's width: with minWidth 600 then 0, a 700 dp view uses the
 * first and a 400 dp view the second. Named entries let layouts share fragments, colours and text
 * styles.
 */
package fi.selbenix.common.appconfig.n3k

/**
 * The feed layout specification, built by LayoutSpecificationDeserializer. The classes it holds
 * are read by Gson reflection, so their field names are the JSON keys, and a key that is absent
 * leaves its field null.
 */
data class LayoutSpecification(
    val enable: Boolean,
    val articleLayouts: List<ItemLayout>,
    val fragmentLayouts: List<FragmentLayout>,
    val ignoreArticles: ExpressionTreeNode?,
    val titleLayouts: List<ItemLayout>,
    val bannerLayouts: List<ItemLayout>,
    val colors: List<LayoutColor>,
    val fonts: List<FontFamily>,
    val textStyles: Map<String, TextStyle>,
    val conditionalDateFormats: Map<String, List<ConditionalDateFormat>>?,
    val screenLayouts: List<ScreenLayout>,
    val bindings: List<ConditionalBindings>,
    val layoutModifiers: LayoutModifiers,
    val templates: List<Map<String, Template>>,
)

/** A layout used for the first item whose conditional holds. */
data class ItemLayout(val conditional: ExpressionTreeNode, val layout: LayoutNode)

/** A named layout that a `fragment` node inserts. */
data class FragmentLayout(val name: String, val layout: LayoutNode)

/**
 * Gives a set of ColorVariants a name; ScreenLayout.backgroundColor holds variants directly,
 * without a name.
 */
data class LayoutColor(val name: String, val variants: ColorVariants)

/** A font face from the asset pack: `file` names the font file without its extension. */
data class FontFamily(val name: String, val file: String?, val weight: Int?, val style: FontStyle?)

/**
 * The first screen layout whose minWidth (dp) is at most the view width is used. Its bindings
 * apply after the specification's own.
 */
data class ScreenLayout(
    val minWidth: Double?,
    val numberOfColumns: Int,
    val margin: Double?,
    val gutter: Double?,
    val rowSpacing: Double?,
    val backgroundColor: ColorVariants?,
    val bindings: List<ConditionalBindings>?,
    val smallGroupItemReordering: LayoutModifiers.SmallGroupItemReordering?,
)

/** Names bound for every expression when the conditional holds (or is absent). */
data class ConditionalBindings(val conditional: ExpressionTreeNode?, val bindings: Map<String, ExpressionTreeNode>)

/** `format` is a SimpleDateFormat pattern, used when the date is at most maxAge seconds old (or always when absent). */
data class ConditionalDateFormat(val maxAge: Double?, val format: String)

/**
 * forceUniformHeightInCarousel is one switch, while forceUniformHeight holds one rule per list
 * layout style; removeAdjacentPlaceholderImages may be null.
 */
data class LayoutModifiers(
    val removeAdjacentPlaceholderImages: AdjacentPlaceholderImageRemoval?,
    val forceUniformHeightInCarousel: Boolean,
    val forceUniformHeight: List<ForceUniformHeight>,
) {
    /** Rows where every item shows a placeholder in an image with one of these ids lose those images. */
    data class AdjacentPlaceholderImageRemoval(val id: List<String>)

    /** Columns whose first article has this layout style (and a collection, if required) get one height. */
    data class ForceUniformHeight(val listLayoutStyle: String?, val requireCollection: Boolean)

    // FLOW_TWO_COLUMNS is the only rule; ScreenLayout carries it, so the reordering can differ by
    // screen width.
    data class SmallGroupItemReordering(val rule: Rule) {
        enum class Rule { FLOW_TWO_COLUMNS }
    }
}

/**
 * templates is a list of maps from name to Template, so one name may appear in more than one map;
 * parameters lists the names that a template's body takes.
 */
data class Template(val parameters: List<String>, val body: TemplateBody)
