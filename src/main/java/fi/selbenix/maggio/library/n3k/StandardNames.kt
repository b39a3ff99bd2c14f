/*
 * Builds the name-to-value map that layout expressions are evaluated against, from standard
 * functions, layouter bindings, template macros, spec colors, text styles, spec date formats and
 * the screen scale. Text styles are built first against a temporary context, then added to the
 * same map. Entries added later replace earlier ones with the same key.
 */
package fi.selbenix.maggio.library.n3k

import fi.selbenix.common.appconfig.n3k.LayoutSpecification

@Suppress("LongParameterList")
fun makeStandardNames(
    assetAccess: AssetAccess,
    dateFormatters: DateFormatters,
    fonts: Fonts,
    log: StylingLog,
    layoutSpec: LayoutSpecification,
    scaler: ValueScaler,
    screenLayouter: ScreenLayouter,
    typefaceMetrics: TypefaceMetrics,
    variants: DisplayColorVariants?,
): Map<String, Any> {
    val evalNamespace = mutableMapOf<String, Any>()
    evalNamespace += makeStandardFunctionsMap()
    evalNamespace += screenLayouter.bindings.values
    evalNamespace += Templates(layoutSpec).macros

    @Suppress("UNCHECKED_CAST")
    val specColors: StringListMap = 
        layoutSpec.colors.map { colorDef ->
            colorDef.name to DisplayColorVariants.specColors(colorDef.variants)
        }.toMap()
    val specColorsNamespace = makeNamespaceMapWithStringListToAny(specColors)

    // The text styles are evaluated against this context, whose namespace is the map built so far
    // plus the spec colors.
    val tempContext = DefaultContext(
        assetAccess = assetAccess,
        dateFormatters = dateFormatters,
        fonts = fonts,
        valueScaler = scaler,
        evalNamespace = SplitNamespace(MapNamespace(evalNamespace), specColorsNamespace),
        typefaceMetrics = typefaceMetrics,
    )

    // Styles for which make returns null are dropped rather than failing the whole map.
    val textStyles = layoutSpec.textStyles.mapNotNull { (k, v) ->
        val style = DisplayTextStyle.make(v, log, typefaceMetrics, tempContext)
        style?.let { k to EvaluationNamespaceTextStyleWrapper(it) }
    }.toMap()

    if (variants != null) {
        evalNamespace["sectionBackgroundColor"] = variants
    }
    // Order matters: a spec color, text style or date format named like a function or macro
    // replaces it.
    evalNamespace += specColorsNamespace
    evalNamespace += textStyles
    evalNamespace += dateFormatters.specDateFormats
    evalNamespace["textSizeMultiplier"] = scaler.screenScale
    return evalNamespace
}
