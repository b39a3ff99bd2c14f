/*
 * Builds a resolved text style from a spec text style by resolving its color, evaluating its size
 * into a font descriptor with measured metrics, and copying the other expression fields through
 * unevaluated. The TextStyle overload sends literal values and evaluated expressions into the
 * TextStyleValue overload, which does the resolution and returns null after a log warning when a
 * piece is missing or an exception is caught.
 */
package fi.selbenix.maggio.library.n3k

import fi.selbenix.common.appconfig.n3k.ExpressionTreeNode
import fi.selbenix.common.appconfig.n3k.TextAlignment
import fi.selbenix.common.appconfig.n3k.TextStyle
import fi.selbenix.common.appconfig.n3k.TextStyleValue

/**
 * extraHeight, letterSpacing, lineHeightMultiplier and lineSpacing are kept as expression nodes
 * here; only color and size are resolved by make.
 */
data class DisplayTextStyle(
    val source: TextStyleValue?,
    val alignment: TextAlignment,
    val font: MeasuredFontDescriptor,
    val extraHeight: ExpressionTreeNode?,
    val letterSpacing: ExpressionTreeNode?,
    val lineHeightMultiplier: ExpressionTreeNode?,
    val lineSpacing: ExpressionTreeNode?,
    val color: DisplayColorVariants

) {
    companion object {
        fun make(
            textStyleValue: TextStyleValue,
            log: StylingLog,
            typefaceMetrics: TypefaceMetrics,
            context: EvaluationContext
        ): DisplayTextStyle? {
            // The context key pushed here is popped in the finally block, so each early null
            // return and each caught exception still leaves the log context balanced.
            log.addContextKey("textStyleValue", textStyleValue)
            return try {
                // A literal color is built from its variants first; the reference is looked up
                // only when there is no literal value, and an empty reference or a namespace value
                // that is not DisplayColorVariants gives null.
                val color: DisplayColorVariants? =
                    textStyleValue.color.asValue?.let { DisplayColorVariants.specColors(it.variants) }
                        ?: textStyleValue.color.asRef?.let {
                            if (it.reference.isNotEmpty()) {
                                context.namespace.value(it.reference) as? DisplayColorVariants
                            } else {
                                null
                            }
                        }

                if (color == null) {
                    log.warn("Didn't find color in text style")
                    return null
                }

                val size = evaluate(textStyleValue.size, context)?.forceAsDouble()
                if (size == null) {
                    log.warn("Didn't find valid size in text style")
                    return null
                }

                // The descriptor is paired with metrics from typefaceMetrics, so the style carries
                // measured font data.
                val fontDescriptor = context.fonts.fontDescriptor(textStyleValue, size)
                if (fontDescriptor == null) {
                    log.warn("Could not create font descriptor from text style")
                    return null
                }

                DisplayTextStyle(
                    source = textStyleValue,
                    alignment = textStyleValue.alignment,
                    font = MeasuredFontDescriptor(
                        fontDescriptor,
                        typefaceMetrics.metricsForFontDescriptor(fontDescriptor)
                    ),
                    extraHeight = textStyleValue.extraHeight,
                    letterSpacing = textStyleValue.letterSpacing,
                    lineHeightMultiplier = textStyleValue.lineHeightMultiplier,
                    lineSpacing = textStyleValue.lineSpacing,
                    color = color
                )
            } catch (error: Exception) {
                // Any exception from color lookup, evaluation or metric lookup becomes a null
                // result instead of propagating.
                log.warn("Caught an exception trying to create a DisplayTextStyle", error)
                null
            } finally {
                log.popContext()
            }
        }

        /**
         * An expression may evaluate to an already resolved DisplayTextStyle, returned as is, or
         * to a TextStyleValue, resolved through the first overload; anything else, null included,
         * is logged with its value and gives null. The evaluate call here sits outside any try, so
         * its exceptions reach the caller.
         */
        fun make(
            specTextStyle: TextStyle,
            log: StylingLog,
            typefaceMetrics: TypefaceMetrics,
            context: EvaluationContext
        ): DisplayTextStyle? = when (specTextStyle) {
            is TextStyle.Value -> make(specTextStyle.value, log, typefaceMetrics, context)
            is TextStyle.Expression -> when (val value =
                evaluate(specTextStyle.expr, context)) {
                is DisplayTextStyle -> value
                is TextStyleValue -> make(value, log, typefaceMetrics, context)
                else -> {
                    log.warn(
                        "Text style expression value was not a TextStyleValue",
                        null,
                        mapOf("value" to (value ?: "(null)"))
                    )
                    null
                }
            }
        }
    }
}
