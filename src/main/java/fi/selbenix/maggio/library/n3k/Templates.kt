/*
 * Turns layout-spec templates into named macros and offers a lazily built namespace that maps
 * alignment words to TextAlignment values.
 */
package fi.selbenix.maggio.library.n3k

import androidx.startup.StartupException
import fi.selbenix.common.appconfig.n3k.Template
import fi.selbenix.common.appconfig.n3k.TemplateBody
import fi.selbenix.common.appconfig.n3k.TextAlignment

internal val textAlignmentsNamespace = lazy {
    MapNamespace(
        mapOf(
            "left" to TextAlignment.LEFT,
            "right" to TextAlignment.RIGHT,
            "center" to TextAlignment.CENTER,
            "justified" to TextAlignment.JUSTIFIED,
        )
    )
}

@Suppress("ThrowsCount")
private fun Template.makeMacro(): Macro {
    // Expression bodies become ExpressionMacro and text-style bodies TextStyleMacro, each keeping
    // the template's parameters; any other body type throws.
    return when (val body = body) {
        is TemplateBody.Expression -> {
            ExpressionMacro(body.expr, this.parameters)
        }
        is TemplateBody.TextStyle -> TextStyleMacro(body.textStyleTemplate, this.parameters)
        else -> throw NoWhenBranchMatchedException()
    }
}

/**
 * Later maps overwrite earlier ones: for [{a: t1}, {a: t2}], key a maps to the macro made from t2.
 */
internal fun List<Map<String, Template>>.makeMacrosDict(): Map<String, Macro> {
    val result = mutableMapOf<String, Macro>()
    for (templates in this) {
        for ((k, v) in templates) {
            result[k] = v.makeMacro()
        }
    }
    return result
}
