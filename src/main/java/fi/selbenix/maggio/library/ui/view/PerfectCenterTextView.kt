package fi.selbenix.maggio.library.ui.view

import android.content.Context
import android.graphics.Canvas
import android.graphics.Rect
import android.util.AttributeSet
import android.widget.TextView

/**
 * [TextView] that centers text based on the each character/letter's bounding box.
 * That is center of the text is not [TextView]'s center, but instead is the bounding box's center.
 */
internal class PerfectCenterTextView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : TextView(context, attrs, defStyleAttr) {

    private val textBounds = Rect()
    private var textString = ""

    /**
     * super.onDraw is not called, so gravity, padding and line wrapping are ignored. Only this
     * single line is drawn.
     */
    override fun onDraw(canvas: Canvas) {
        //Take system transformations like uppercase into account.
        transformationMethod?.let {
            this.textString = it.getTransformation(text, this).toString()
        } ?: run {
            this.textString = text.toString()
        }

        val paint = paint
        paint.getTextBounds(textString, 0, textString.length, textBounds)
        paint.color = currentTextColor

        // Centers the glyph ink, not the line box. Bounds 2..42 wide and -30..0 tall in a 100x60
        // view give x = 50 - 22 = 28 and baseline y = 30 + 15 = 45.
        canvas.drawText(
            textString,
            width / 2 - textBounds.exactCenterX(),
            height / 2 - textBounds.exactCenterY(),
            paint
        )
    }

}
