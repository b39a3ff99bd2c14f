/*
 * A CardView used as a plain styled box whose optional border is a transparent GradientDrawable
 * with a stroke, set as the foreground. The border colour, the border width and the card radius
 * are stored separately. Each setter rebuilds the foreground, so the stroke's corners always
 * follow the current radius.
 */
package fi.selbenix.maggio.library.news

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import androidx.cardview.widget.CardView

/**
 * A styling box of the news layout: a card (background, corner radius, elevation) with an
 * optional border, drawn over the content along the card's rounded outline.
 */
class PlainCardView(context: Context) : CardView(context) {
    private var borderColor: Int? = null
    private var borderWidth: Float? = null

    init {
        // A plain box: no compat padding or default elevation from the card.
        cardElevation = 0f
        setCardBackgroundColor(Color.TRANSPARENT)
    }

    /** Null removes the border. */
    fun setBorderColor(color: Int?) {
        borderColor = color
        updateBorder()
    }

    /** In pixels; null removes the border. */
    fun setBorderWidth(width: Float?) {
        borderWidth = width
        updateBorder()
    }

    /**
     * Overridden so that a new radius also rounds the border; otherwise the stroke would keep the
     * corners of the old radius.
     */
    override fun setRadius(radius: Float) {
        super.setRadius(radius)
        updateBorder()
    }

    private fun updateBorder() {
        val color = borderColor
        val width = borderWidth
        // A border needs both its colour and its width.
        foreground = if (color != null && width != null) {
            GradientDrawable().apply {
                setColor(Color.TRANSPARENT)
                // The stroke width is a whole number of pixels, so a width of 1.5f draws a 2-pixel
                // border.
                setStroke(Math.round(width), color)
                cornerRadius = radius
            }
        } else {
            null
        }
    }
}
