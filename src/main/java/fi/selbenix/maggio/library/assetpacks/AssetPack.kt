/*
 * Finds files in one unpacked asset folder and turns them into fonts, bytes, paths or
 * density-adjusted drawables. Image lookups go through loadImageFile, which prefers a variant
 * tagged for the display's scale, such as "@2x". If that is absent it falls back step by step to
 * other variants under the requested file's folder. Scale and display metrics are fixed per
 * instance.
 */
package fi.selbenix.maggio.library.assetpacks

import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.util.DisplayMetrics
import fi.selbenix.common.Helpers
import java.io.File
import kotlin.math.ceil
import org.apache.commons.io.FilenameUtils

class AssetPack(val assetsDir: String, private val drawableTargetDensity: DisplayMetrics, private val displayDpiScale: Float) {
    private fun fileSuffixForDpiScale(dpiScale: Int): String {
        if (dpiScale == 1) {
            return ""
        }

        return "@${dpiScale}x"
    }

    /**
     * Searches the parent folder and its subfolders top-down, and the first entry whose name minus
     * extension matches wins, whatever its extension.
     */
    private fun findSibling(file: File, fileNameToFind: String): File? {
        return file.parentFile?.walk()?.asSequence()?.firstOrNull { it ->
            val fileNameWithoutExtension =  FilenameUtils.removeExtension(it.name)
            return@firstOrNull fileNameWithoutExtension == fileNameToFind
        }
    }

    private fun loadImageFile(file: String?): File {
        // Rounds up and clamps into 1..3, so 2.625 becomes 3 and the zero scale of noAssetPack
        // becomes 1.
        val clampedDpi = Helpers.clamp(ceil(displayDpiScale).toInt(), 1, 3)
        val suffix = fileSuffixForDpiScale(clampedDpi)

        // Bare name with folders and extension removed, used for sibling matching, while
        // fileNameWithoutExtension below keeps the folders.
        val fileNameInitial = file?.let {
            val lastSlash = maxOf(it.lastIndexOf('/'), it.lastIndexOf('\\'))
            FilenameUtils.removeExtension(it.substring(lastSlash + 1))
        }

        val fileNameWithoutExtension =  FilenameUtils.removeExtension(file)
        val fileExtension = file?.let {
            val lastDot = it.lastIndexOf('.').let { index ->
                // If there are no dots after the last slash, then there's no extension
                if (maxOf(it.lastIndexOf('/'), it.lastIndexOf('\\')) > index) -1 else index
            }
            if (lastDot == -1) "" else it.substring(lastDot + 1)
        }!!

        val suffixedFileNameWithExtension = if (!fileExtension.isBlank()) {"$fileNameWithoutExtension$suffix.$fileExtension" } else {"$fileNameWithoutExtension$suffix" }
        val suffixedFile = File(assetsDir, suffixedFileNameWithExtension)

        if (suffixedFile.exists()) {
            return suffixedFile
        }

        // Fallbacks go in order: same tag with any extension, then "@1x" when no tag applies, then
        // "@3x", then the untagged name.
        var finalFileName = findSibling(suffixedFile,"$fileNameInitial$suffix")
        if (finalFileName != null && finalFileName.exists()) {
            return finalFileName
        }

        if (suffix.isEmpty()) {
            finalFileName = findSibling(suffixedFile,"$fileNameInitial@1x")
            if (finalFileName != null && finalFileName.exists()) {
                return finalFileName
            }
        }

        finalFileName = findSibling(suffixedFile,"$fileNameInitial@3x")
        if (finalFileName != null && finalFileName.exists()) {
            return finalFileName
        }

        finalFileName = findSibling(suffixedFile,"$fileNameInitial")
        if (finalFileName != null && finalFileName.exists()) {
            return finalFileName
        }

        // Fall back to the originally requested file name
        finalFileName = File(assetsDir, file)
        // This file may not exist, and getDrawable checks that before decoding.
        return finalFileName
    }

    val assetsDirFile = File(assetsDir)

    /**
     * Tries ".ttf" before ".otf" and returns null when neither exists.
     */
    fun fontFile(fontName: String): File? {
       listOf(".ttf", ".otf").forEach {
            val file = File(assetsDir, fontName + it)
            if (file.exists()) {
                return file
            }
        }
        return null
    }

    fun getDataFile(fileName: String): ByteArray? {
        val file = File(assetsDir, fileName)
        // Directories and missing paths give null, while regular files are read whole into memory.
        if (!file.isFile) {
            return null
        }
        return file.readBytes()
    }

    fun getDrawable(fileName: String): Drawable? {
        val file = loadImageFile(fileName)
        if (!file.exists()) {
            return null
        }

        val drawable = Drawable.createFromPath(file.path)
        if (drawable is BitmapDrawable) {
            // Makes the bitmap draw at the density of the stored display metrics.
            drawable.setTargetDensity(drawableTargetDensity)
        }
        return drawable
    }

    fun getFile(fileName: String): File? {
        val file = File(assetsDir, fileName)
        // Only existence is checked, so a directory path is returned too.
        if (!file.exists()) {
            return null
        }

        return file
    }

    fun getFilePath(fileName: String): String? {
        val file = getFile(fileName)
        return file?.absolutePath
    }

    companion object {
        fun noAssetPack(): AssetPack {
            return AssetPack("", DisplayMetrics(), 0f)
        }
    }
}
