/*
 * A process-wide map with weak keys; an entry goes once its container is no longer strongly held.
 */
package fi.selbenix.maggio.library.ui

import android.view.ViewGroup
import fi.selbenix.booklibraryui.databinding.BooklibraryuiMiniplayerBinding
import java.util.WeakHashMap

/**
 * Bindings inflated once per container: the miniplayer of each top bar. A container that is gone
 * drops out of the cache with its binding.
 */
object BindingCacheHolder {
    val miniplayerCache: MutableMap<ViewGroup, BooklibraryuiMiniplayerBinding> = WeakHashMap()
}
