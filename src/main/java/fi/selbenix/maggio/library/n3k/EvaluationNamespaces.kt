/*
 * Provides map-backed namespace helpers, a writable namespace that layers locals over constants, a
 * text style exposed as names, and the EvaluationContext implementation that carries the layout
 * services. The JvmName puts the top-level functions in a Java class named EvaluationNamespaceKt.
 */
@file:JvmName("EvaluationNamespaceKt")

package fi.selbenix.maggio.library.n3k

/** Names to values; null values are left out when the map becomes a namespace. */
typealias StringListMap = Map<String, Any?>

/** A mutable copy, so that a copied namespace's writes do not reach the original. */
fun copyMutableMap(values: Map<String, Any?>): MutableMap<String, Any?> = values.toMutableMap()

/**
 * Drops null values: {a: 1, b: null} becomes {a: 1}.
 */
fun makeNamespaceMapWithStringListToAny(values: StringListMap): Map<String, Any> =
    values.mapNotNull { (name, value) -> value?.let { name to it } }.toMap()

/**
 * Writable: names set on it go to its own locals, which are read before the constants.
 */
class SplitNamespace @JvmOverloads constructor(
    val constants: EvaluationNamespace,
    locals: Map<String, Any> = emptyMap(),
) : EvaluationNamespaceWritable {
    // Its own copy of the given map, so later sets never change the caller's map.
    private val locals: MutableMap<String, Any?> = copyMutableMap(locals)

    // A local set to null falls through: after set("x", null), get("x") returns the constants' x.
    override fun get(name: String): Any? = locals[name] ?: constants.get(name)

    override fun set(name: String, value: Any?) {
        locals[name] = value
    }

    // The copy shares the constants object but gets a new locals map without null entries; later
    // sets on either one do not reach the other.
    override fun copy(): EvaluationNamespaceWritable =
        SplitNamespace(constants, makeNamespaceMapWithStringListToAny(locals))

    override fun value(path: List<String>): Any? = EvaluationNamespaceWritable.DefaultImpls.value(this, path)
}

/** A text style as a namespace: its size, line height, colour and alignment. */
class EvaluationNamespaceTextStyleWrapper(val style: DisplayTextStyle) : EvaluationNamespace {
    /**
     * Any other name gives null.
     */
    override fun get(name: String): Any? = when (name) {
        "size" -> style.font.fontDescriptor.size
        "lineHeight" -> style.font.metrics.lineHeight
        "color" -> style.color
        "alignment" -> style.alignment
        else -> null
    }

    override fun value(path: List<String>): Any? = EvaluationNamespace.DefaultImpls.value(this, path)
}

/** The evaluation context: the services that expressions and layouts use, and the names they see. */
class DefaultContext(
    private val assetAccess: AssetAccess,
    private val dateFormatters: DateFormatters,
    private val fonts: Fonts,
    private val valueScaler: ValueScaler,
    private val evalNamespace: EvaluationNamespace,
    private val typefaceMetrics: TypefaceMetrics,
) : EvaluationContext {
    override fun getAssetAccess(): AssetAccess = assetAccess

    override fun getDateFormatters(): DateFormatters = dateFormatters

    override fun getFonts(): Fonts = fonts

    override fun getScaler(): ValueScaler = valueScaler

    override fun getNamespace(): EvaluationNamespace = evalNamespace

    override fun getTypefaceMetrics(): TypefaceMetrics = typefaceMetrics

    /**
     * Overlaying is left to the interface's default implementation.
     */
    override fun withOverlayNamespace(namespace: EvaluationNamespace): EvaluationContext =
        EvaluationContext.DefaultImpls.withOverlayNamespace(this, namespace)
}
