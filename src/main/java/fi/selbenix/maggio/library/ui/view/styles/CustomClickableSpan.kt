/*
 * Holds a link's URL inside a text span so that other code can read it.
 */
package fi.selbenix.maggio.library.ui.view.styles

import android.text.style.ClickableSpan
import android.view.View

/**
 * A link inside a text. The news list finds the span under a tap itself and opens its URL, so a
 * click on the span does nothing of its own.
 */
class CustomClickableSpan(private val url: String) : ClickableSpan() {
    fun getUrl(): String = url

    override fun onClick(widget: View) {
    }
}
