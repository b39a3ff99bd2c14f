/*
 * Maps feed ad item ids to banner views in insertion order. all returns a copied list, so callers
 * may dispose or clear while iterating over it.
 */
package fi.selbenix.maggio.library.ads

import android.view.View
import java.util.UUID

/** The banner views of one front section, by the feed's ad item id. */
class FrontSectionBannerAdStorage {
    private val views = LinkedHashMap<UUID, BannerAdView>()

    fun get(id: UUID): View? = views[id]

    internal fun banner(id: UUID): BannerAdView? = views[id]

    internal fun put(id: UUID, view: BannerAdView) {
        views[id] = view
    }

    internal fun all(): List<BannerAdView> = views.values.toList()

    internal fun clear() = views.clear()
}
