/*
 * Models a layout tree: each LayoutNode wraps one node class holding unevaluated expressions, and
 * styling boxes, containers and loops hold further LayoutNodes as children. A Fragment node stands
 * for the FragmentLayout of the same name.
 */
package fi.selbenix.common.appconfig.n3k

/**
 * A node of an item's layout tree. Sizes are in dp, and each size, colour and text is an
 * expression evaluated for the item being laid out.
 */
sealed class LayoutNode {
    /**
     * A when over LayoutNode must handle each wrapper below as well as the Spacer object.
     */
    data class StylingContent(val node: StylingContentNode) : LayoutNode()
    /**
     * A container holds a list of children, while a StylingContentNode wraps at most one child.
     */
    data class ContainerContent(val node: ContainerContentNode) : LayoutNode()
    data class Text(val node: TextNode) : LayoutNode()
    data class ForEach(val node: ForEachNode) : LayoutNode()
    data class Fragment(val node: FragmentNode) : LayoutNode()
    /**
     * Wraps the Java ImageNode, whose getters supply defaults for absent enum keys.
     */
    data class Image(val node: ImageNode) : LayoutNode()
    data class Rectangle(val node: RectangleNode) : LayoutNode()

    /** Empty space; in a vertical container it takes the height left over under a forced height. */
    object Spacer : LayoutNode()
}

/**
 * A box around one child: padding, background, border, rounded corners, shadow. Width defaults to
 * the width available, height to the child's. `tapTarget` is a URL, "#anchor", an article or a
 * saved-article toggle; `anchor` names the box for "#anchor" taps.
 */
data class StylingContentNode(
    val width: ExpressionTreeNode?,
    val height: ExpressionTreeNode?,
    val padding: ElementPadding?,
    val backgroundColor: ExpressionTreeNode?,
    val borderColor: ExpressionTreeNode?,
    val borderWidth: ExpressionTreeNode?,
    val cornerRadius: ExpressionTreeNode?,
    val shadow: Shadow?,
    val scrollBackground: ExpressionTreeNode?,
    val anchor: ExpressionTreeNode?,
    val tapTarget: ExpressionTreeNode?,
    val child: LayoutNode?,
) {
    /**
     * color and radius are required, while x and y may be absent.
     */
    data class Shadow(val color: ExpressionTreeNode, val radius: ExpressionTreeNode, val x: ExpressionTreeNode?, val y: ExpressionTreeNode?)
}

/** Children stacked top to bottom, or in lines left to right that wrap at the available width. */
data class ContainerContentNode(
    val childLayout: ChildLayout,
    val flowAlignment: FlowAlignment?,
    val spacing: ExpressionTreeNode?,
    val children: List<LayoutNode>,
)

/** A text; a null or empty text leaves the node out. `style` gives a text style or names one. */
data class TextNode(
    val text: ExpressionTreeNode,
    val style: TextStyle,
    val padding: ElementPadding?,
    val backgroundColor: ExpressionTreeNode?,
    val tapTarget: ExpressionTreeNode?,
)

/** The child once for each element of `items`, stacked, with the element bound to `variable`. */
data class ForEachNode(
    val items: ExpressionTreeNode,
    val variable: String,
    val spacing: ExpressionTreeNode?,
    val child: LayoutNode,
)

data class FragmentNode(val name: String)

/** A filled box: a colour, or a gradient between two points given in the box's unit square. */
data class RectangleNode(
    val width: ExpressionTreeNode?,
    val height: ExpressionTreeNode?,
    val color: ExpressionTreeNode?,
    val gradient: Gradient?,
) {
    /**
     * The start and end points are fractions of the box: start (0, 0.5) and end (1, 0.5) is a line
     * across the box's middle from left to right. colors are expressions evaluated per item, while
     * locations and points are fixed numbers.
     */
    data class Gradient(
        val kind: GradientKind,
        val colors: List<ExpressionTreeNode>,
        val locations: List<Double>,
        val startX: Double,
        val startY: Double,
        val endX: Double,
        val endY: Double,
    )
}
