/*
 * Stand-in for the maker's book library UI (fi.selbenix.booklibraryui), which no registry serves:
 * the binding of its miniplayer view (a title over a progress bar), built in code.
 */
package fi.selbenix.booklibraryui.databinding

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.viewbinding.ViewBinding

class BooklibraryuiMiniplayerBinding private constructor(
    private val rootView: LinearLayout,
    val title: TextView,
    val progress: ProgressBar,
) : ViewBinding {
    override fun getRoot(): LinearLayout = rootView

    companion object {
        @JvmStatic
        fun inflate(inflater: LayoutInflater, parent: ViewGroup?, attachToParent: Boolean): BooklibraryuiMiniplayerBinding {
            val context = inflater.context
            val root = LinearLayout(context).apply { orientation = LinearLayout.VERTICAL }
            val progress = ProgressBar(context, null, android.R.attr.progressBarStyleHorizontal).apply { max = 1000 }
            val title = TextView(context)
            root.addView(progress, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT)
            root.addView(title, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT)
            root.visibility = View.GONE
            // A null parent with attachToParent true leaves the view unattached here, whereas
            // generated view bindings call parent.addView unchecked and fail instead.
            if (parent != null && attachToParent) parent.addView(root)
            return BooklibraryuiMiniplayerBinding(root, title, progress)
        }
    }
}
