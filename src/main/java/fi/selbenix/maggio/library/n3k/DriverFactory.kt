/*
 * Builds one Driver per view from the layout specification. makeDriver picks the first screen
 * layout that fits. It then wires shared services, evaluated bindings and a namespace of standard
 * and article names into the calculators that make up the Driver. Every failure inside is caught
 * and logged, so callers only ever see null.
 */
package fi.selbenix.maggio.library.n3k

import fi.selbenix.ads.NormalClock
import fi.selbenix.common.appconfig.n3k.LayoutSpecification
import fi.selbenix.maggio.library.news.NewsArticleDateFormatter

/**
 * Makes the driver that lays out a feed for one view: the screen layout that fits the view's
 * width, the names that expressions see and the calculators.
 */
class DriverFactory(
    private val newsArticleDateFormatter: NewsArticleDateFormatter,
    private val clock: NormalClock,
    private val typefaceMetrics: TypefaceMetrics,
    val savedArticles: SavedArticles,
) {
    /**
     * Null when no screen layout fits the view or the specification does not resolve (for
     * example a colour that does not parse). textScale is the user's font scale.
     */
    fun makeDriver(
        assetAccess: AssetAccess,
        spec: LayoutSpecification,
        log: StylingLog,
        sectionInfo: FeedSectionInfo,
        textScale: Double,
        viewInfo: ViewInfo,
    ): Driver? = try {
        // Layouts are tried in spec order, and a missing minWidth counts as 0. For minWidths [600,
        // 0], a 400-wide view gets the second layout and a 700-wide view the first; for [0, 600]
        // the first always wins.
        spec.screenLayouts.firstOrNull { (it.minWidth ?: 0.0) <= viewInfo.rect.width }?.let { screenLayout ->
            val scaler = ValueScaler(textScale, viewInfo.density)
            val fonts = Fonts(spec.fonts, assetAccess)
            // The lambda reads the clock when a date is formatted, not once here.
            val dateFormatters = DateFormatters(spec.conditionalDateFormats) { clock.now() }
            val layouter = ScreenLayouter(screenLayout, viewInfo, DisplayColorVariants.specColors(screenLayout.backgroundColor))
            val makeContext = { namespace: EvaluationNamespace ->
                DefaultContext(assetAccess, dateFormatters, fonts, scaler, namespace, typefaceMetrics)
            }

            // Bindings see the standard functions and self.root; each that holds overrides the
            // earlier ones.
            val bindingContext = makeContext(MapNamespace(makeStandardFunctionsMap() + ("self" to mapOf("root" to layouter))))
            // Spec-wide bindings run before the screen layout's own, so on a clash the layout's
            // value wins.
            for (bindings in spec.bindings + screenLayout.bindings.orEmpty()) {
                // A missing conditional counts as true; only a false result skips the group.
                if (bindings.conditional?.let { evaluateConditional(it, bindingContext) } != false) {
                    // Bindings whose value evaluates to null are left out rather than stored.
                    val values = bindings.bindings.mapNotNull { (name, node) -> evaluate(node, bindingContext)?.let { name to it } }.toMap()
                    layouter.bindings.overrideWith(MapNamespace(values))
                }
            }

            // The section's background colour is passed only when it is already a
            // DisplayColorVariants; otherwise null goes in.
            val names = makeStandardNames(
                assetAccess, dateFormatters, fonts, log, spec, scaler, layouter, typefaceMetrics,
                sectionInfo.get("backgroundColor") as? DisplayColorVariants,
            ).toMutableMap()
            names["section"] = sectionInfo
            // Added after the standard names, so an article function replaces a standard name with
            // the same key.
            names += articleFunctions()
            val namespace = MapNamespace(names)
            val layoutSelector = LayoutSelector(spec, log, makeContext, layouter)
            Driver(
                ColumnPositionCalculator(layouter),
                log,
                PlacementCalculator(layouter),
                layouter,
                SizeCalculator(layoutSelector, namespace, makeContext, layouter, spec, log),
            )
        }
    } catch (e: Exception) {
        log.warn("Could not make a driver", e)
        null
    }

    /** Functions of an article: its date text, whether it is saved, and its save toggle. */
    private fun articleFunctions(): Map<String, Any> {
        // savedIds() is called once per driver, so isSaved tests against what it returned then
        // rather than calling it again.
        val savedIds = savedArticles.savedIds()
        // The article of the first argument, or null when that argument is not an article wrapper.
        fun article(arguments: List<Any?>) = (arguments.firstOrNull() as? EvaluationNamespaceArticleWrapper)?.article
        // With an argument that is not an article, articleDate and saveToggle give null.
        return mapOf(
            "articleDate" to ExpressionFunction { args -> article(args)?.let { newsArticleDateFormatter.formatDate(it) } },
            "isSaved" to ExpressionFunction { args -> article(args)?.publisherId in savedIds },
            "saveToggle" to ExpressionFunction { args -> article(args)?.let { SavedArticles.Toggle(it.publisherId) } },
        )
    }
}
