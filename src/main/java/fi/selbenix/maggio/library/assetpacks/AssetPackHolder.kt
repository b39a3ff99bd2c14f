/*
 * Turns font names into Typefaces, loading font files from the currently held asset pack.
 */
package fi.selbenix.maggio.library.assetpacks

import android.graphics.Typeface

fun optionalTypeface(value: String?): Typeface? {
    if (value == null) {
        return null
    }

    // These reserved names bypass the asset pack.
    if (value == "default" || value == "system") {
        return Typeface.DEFAULT
    }

    return AssetPackHolder.getAssetPack()?.fontFile(value)?.let { Typeface.createFromFile(it) }
}


/**
 * Never returns null, because unresolved names give the default.
 */
@JvmOverloads
fun typeface(fontName: String, default: Typeface = Typeface.DEFAULT): Typeface {
    return optionalTypeface(fontName) ?: default
}
