/*
 * Resolves a font name to a Typeface: names starting with "default" or "system-" map to built-in
 * platform faces, and any other name is loaded from the current asset pack's font file. Faces
 * loaded from files are kept in a process-wide map keyed by name, so each file is read once.
 */
@file:JvmName("TypefaceFactory")

package fi.selbenix.maggio.library.ui.view.styles

import android.graphics.Typeface
import fi.selbenix.common.Log
import fi.selbenix.maggio.library.assetpacks.AssetPackHolder

private val typeFaceCache = HashMap<String, Typeface>()

private fun createTypeFace(name: String): Typeface {
    return typeFaceCache[name] ?: (AssetPackHolder.getAssetPack()?.fontFile(name)?.let {
        Typeface.createFromFile(it).also { typeFace ->
            typeFaceCache[name] = typeFace
        }
    } ?: run {
        Log.error("unable to load font file with name: $name")
        // The fallback face is not put in the cache, so a later call for the same name tries the
        // asset pack again and logs again.
        Typeface.create(name, Typeface.NORMAL)
    })
}

private fun defaultTypefaceFromName(name: String): Typeface =
    when (name) {
        "default-light" -> Typeface.create("sans-serif-light", Typeface.NORMAL)
        "default-thin" -> Typeface.create("sans-serif-thin", Typeface.NORMAL)
        "default-bold" -> Typeface.DEFAULT_BOLD
        "default-monospaced-digits" -> Typeface.MONOSPACE
        "system-italic" -> Typeface.create("sans-serif", Typeface.ITALIC)
        "system-monospaced-digits" -> Typeface.MONOSPACE
        else -> Typeface.DEFAULT
    }

/**
 * Any name with one of these prefixes uses built-in faces; unknown ones get Typeface.DEFAULT.
 */
private fun String.isDefaultFontName() = this.startsWith("default") || this.startsWith("system-")

fun typefaceFromName(fontName: String): Typeface =
    if (fontName.isDefaultFontName()) {
        defaultTypefaceFromName(fontName)
    } else {
        createTypeFace(fontName)
    }
