package fi.selbenix.maggio.library.util

import android.net.Uri
import java.io.File

/**
 * The file:// address of a file on disk, as a WebView loads it.
 */
fun File.toFileUrl(): String = Uri.fromFile(this).toString()
