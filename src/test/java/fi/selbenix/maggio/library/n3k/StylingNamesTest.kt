/*
 * Checks the names the styling code builds from the layout spec. Text styles, colours and
 * templates are read back from the name map. Expressions, written as the spec writes them, are
 * parsed and evaluated against a context whose namespace is that map. Each helper rebuilds the
 * names, so a test can pass its own copy of the spec.
 */
package fi.selbenix.maggio.library.n3k

import fi.selbenix.common.appconfig.n3k.ColorVariants
import fi.selbenix.common.appconfig.n3k.LayoutColor
import fi.selbenix.common.appconfig.n3k.LayoutSpecification
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.util.Date

/**
 * Native graphics mode runs font and text metric calls on real Android graphics instead of
 * Robolectric's shadows.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StylingNamesTest {
    /**
     * Date formats take the current time on each call.
     */
    private val dateFormatters = DateFormatters(spec.conditionalDateFormats) { Date() }
    private val fonts = Fonts(spec.fonts, assetAccess)
    /**
     * Text sizes scale by 1.5 here; the expected sizes below rely on it.
     */
    private val scaler = ValueScaler(1.5, 1.0)
    private val metrics = TypefaceMetrics()

    /**
     * Uses the spec's last screen layout for the phone view.
     */
    private fun names(layoutSpec: LayoutSpecification = spec) = makeStandardNames(
        assetAccess, dateFormatters, fonts, StylingLog(), layoutSpec, scaler,
        ScreenLayouter(layoutSpec.screenLayouts.last(), phone, null), metrics, null,
    )

    private fun evaluate(json: String) =
        evaluate(expression(json), DefaultContext(assetAccess, dateFormatters, fonts, scaler, MapNamespace(names()), metrics))

    /**
     * Fails with a cast exception if the name is not a text style.
     */
    private fun style(name: String) = (names()[name] as EvaluationNamespaceTextStyleWrapper).style

    @Test
    fun `text styles resolve to font, colour and size`() {
        val headline = style("headline")
        assertEquals(33.0, headline.font.fontDescriptor.size, 0.0) // 22 sp at text scale 1.5
        assertEquals(DisplayColorVariants(0xFF222222.toInt(), 0xFFEEEEEE.toInt()), headline.color)
        assertEquals(700, headline.font.fontDescriptor.typeface.weight)
        // "caption" comes from the smallText template with a size and a colour as arguments.
        val caption = style("caption")
        assertEquals(18.0, caption.font.fontDescriptor.size, 0.0)
        assertEquals(DisplayColorVariants(0xFF666666.toInt(), 0xFFAAAAAA.toInt()), caption.color)
    }

    @Test
    fun `a template expands as a macro`() {
        // 1 sp scales to 1.5, so half of 40 + 1.5 is 20.75.
        assertEquals(20.75, evaluate("""{"atom": {"ref": {"name": ["half", false, {"call": [[
            {"operation": {"operator": "+", "operands": [{"atom": {"number": 40}}, {"atom": {"n_u": {"v": 1, "u": "sp"}}}]}}
        ], false]}]}}}"""))
    }

    @Test
    fun `every operator parses and evaluates`() {
        // Both operands are atoms, so each operator is checked on plain values.
        fun operation(operator: String, left: String, right: String) =
            evaluate("""{"operation": {"operator": "$operator", "operands": [{"atom": $left}, {"atom": $right}]}}""")
        val two = """{"number": 2}"""
        val three = """{"number": 3}"""
        // A name the namespace does not hold.
        val nothing = """{"ref": {"name": ["missing", false]}}"""
        // For && and || the strings record which operand came back: && gives 3, the right operand,
        // and || gives something other than 3. ?? falls back to 3 because its left name is
        // missing.
        assertEquals(
            listOf(5.0, -1.0, 6.0, 2.0 / 3.0, false, true, true, false, true, false, three, two, three),
            listOf("+", "-", "*", "/", "==", "!=", "<", ">", "<=", ">=", "&&", "||", "??").map { operator ->
                when (operator) {
                    "&&", "||" -> if (operation(operator, two, three) == 3.0) three else two
                    "??" -> if (operation(operator, nothing, three) == 3.0) three else two
                    else -> operation(operator, two, three)
                }
            },
        )
    }

    @Test
    fun `hex colours in all four forms parse and a bad one raises InvalidColorException`() {
        val names = names()
        // Colours are compared as ARGB ints; the shadow entry checks both its light and dark
        // variants.
        assertEquals(
            listOf(0xFF222222, 0xFF666666, 0xFFC8102E, 0xFFFFFFFF, 0x4D000000, 0x88000000).map { it.toInt() },
            listOf(names["text"], names["secondaryText"], names["accent"], names["cardBackground"]).map { (it as DisplayColorVariants).light } +
                (names["shadow"] as DisplayColorVariants).let { listOf(it.light, it.dark) },
        )
        assertThrows(InvalidColorException::class.java) {
            // "g" is not a hex digit, so building names with this colour added must throw.
            names(spec.copy(colors = spec.colors + LayoutColor("bad", ColorVariants("12g", null))))
        }
    }
}
