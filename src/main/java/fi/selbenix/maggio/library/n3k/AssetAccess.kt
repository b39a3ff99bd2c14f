/*
 * Wraps three lookup functions over an asset pack. Drawables and typefaces are memoized per name
 * in maps guarded by locks, while data files go straight to the lookup each time.
 */
package fi.selbenix.maggio.library.n3k

import android.graphics.Typeface
import android.graphics.drawable.Drawable
import fi.selbenix.maggio.library.assetpacks.AssetPack
import java.io.File

/** The asset pack's images, fonts and data files; images and fonts are loaded once. */
class AssetAccess(
    private val drawableForName: (String) -> Drawable?,
    private val fontFileForName: (String) -> File?,
    private val dataForName: (String) -> ByteArray?,
) {
    /**
     * getOrPut treats a stored null as absent, so a name with no asset is looked up again on every
     * call.
     */
    private val drawables = HashMap<String, Drawable?>()
    private val typefaces = HashMap<String, Typeface?>()

    /** A new drawable each call, so that views do not share one. */
    fun drawable(name: String): Drawable? {
        val drawable = synchronized(drawables) { drawables.getOrPut(name) { drawableForName(name) } }
        // Falls back to the cached instance itself when the drawable has no constant state.
        return drawable?.constantState?.newDrawable() ?: drawable
    }

    fun typeface(name: String): Typeface? = synchronized(typefaces) {
        typefaces.getOrPut(name) { fontFileForName(name)?.let { Typeface.createFromFile(it) } }
    }

    fun data(name: String): ByteArray? = dataForName(name)

    companion object {
        fun newCachingWithAssetPack(assetPack: AssetPack): AssetAccess =
            AssetAccess(assetPack::getDrawable, assetPack::fontFile, assetPack::getDataFile)
    }
}
