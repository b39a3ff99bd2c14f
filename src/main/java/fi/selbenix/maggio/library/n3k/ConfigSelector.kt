/*
 * Turns a stream of asset packs into a stream of layout specification selections. The init block
 * subscribes at construction, skips a pack whose specification text equals the previous pack's,
 * and parses the rest. Each Selection goes into a BehaviorSubject, which hands the latest one to
 * late subscribers.
 */
package fi.selbenix.maggio.library.n3k

import com.google.gson.GsonBuilder
import fi.selbenix.common.Log
import fi.selbenix.common.appconfig.n3k.LayoutSpecification
import fi.selbenix.common.appconfig.n3k.GsonSetupKt
import fi.selbenix.maggio.library.UserProfile
import fi.selbenix.maggio.library.assetpacks.AssetPack
import fi.selbenix.maggio.library.assetpacks.AssetPackHolder
import io.reactivex.Observable
import io.reactivex.subjects.BehaviorSubject

/**
 * Selects the feed layout specification: the one in each asset pack that arrives. A pack without
 * the file, or with one that does not parse or is disabled, selects none; a pack whose file is the
 * same as the last one's selects nothing new.
 */
class ConfigSelector(assetPacks: Observable<AssetPack>) {
    /**
     * A wrapper, so that "no specification" can travel through Rx streams, which do not accept
     * null items.
     */
    data class Selection(val config: LayoutSpecification?)

    /**
     * Created empty: subscribers get nothing until the first pack arrives.
     */
    private val selections = BehaviorSubject.create<Selection>()

    /** Replays the current selection to each new subscriber. */
    val selectionObservable: Observable<Selection> get() = selections

    /**
     * Only consecutive packs are compared, so packs A, B, A give three selections; packs without
     * the file all share one key.
     */
    init {
        // Two parses of one specification are not equal, so a pack is compared by its file's text.
        assetPacks.distinctUntilChanged { pack: AssetPack -> pack.getDataFile(SPECIFICATION_FILE)?.let { String(it, Charsets.UTF_8) }.orEmpty() }
            .map(::selectionFor).subscribe(selections)
    }

    companion object {
        const val SPECIFICATION_FILE = "n3k_layout_specification.json"

        @Suppress("UNUSED_PARAMETER")
        fun makeLive(userProfile: UserProfile): ConfigSelector = ConfigSelector(AssetPackHolder.getAssetPackObservable())

        /**
         * A missing file and a file that does not parse both give Selection(null).
         */
        fun selectionFor(assetPack: AssetPack): Selection =
            Selection(assetPack.getDataFile(SPECIFICATION_FILE)?.let { parse(String(it, Charsets.UTF_8)) })

        /** Null (logged) when the text is not a specification. */
        fun parse(json: String): LayoutSpecification? = try {
            // Each call builds a new Gson with the layout type adapters registered; any exception,
            // not only a syntax error, ends up in the catch.
            GsonBuilder().also { GsonSetupKt.registerTypeAdapters(it) }.create().fromJson(json, LayoutSpecification::class.java)
        } catch (e: Exception) {
            Log.warn("Could not parse the layout specification", e)
            null
        }

        /** The selection of a pack, under the name that FunctionDispatcher's case 2 calls. */
        fun `$r8$lambda$7L6N2oR4asMWZh1KdxVAiddbsHg`(assetPack: AssetPack): Selection = selectionFor(assetPack)
    }
}
