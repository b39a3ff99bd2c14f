/*
 * Lets a WebView's file-upload requests for images or videos be answered through a system chooser
 * that offers content selection and, when a camera app resolves, photo capture.
 * showMediaChooserIfSupported is the entry point: it filters the requested accept types, stores
 * the WebView callback and either launches the chooser or first asks for the storage write
 * permission. The permission callback and the activity-result callback both deliver a value to the
 * stored callback and then clear the pending callback and types, so each request is answered once.
 */
package fi.selbenix.maggio.library.ui

import android.Manifest
import android.app.Activity
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Parcelable
import android.provider.MediaStore
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.widget.Toast
import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.ContextCompat
import androidx.core.net.toUri
import androidx.fragment.app.Fragment
import fi.selbenix.editions.internal.util.LocaleContext
import fi.selbenix.editions.internal.util.LocaleContextHolder
import fi.selbenix.maggio.library.standalone.R

/**
 * Helps with adding support for web view uploads. Expose the host Fragment,
 * and a makeshift media chooser will be constructed and shown to the user if necessary.
 *
 * @param fragment Context to use to show the file chooser
 */
internal class WebViewMediaUploadHelper(fragment: Fragment) {
    // Accept type prefixes that the media chooser handles
    private val webViewUploadSupportedMimeTypes = arrayOf("image/", "video/")

    /**
     * Set by cameraIntent to a new MediaStore row that the camera writes into; returned as the
     * result when the activity result carries no data.
     */
    private var photoUploadUri: Uri? = null
    /**
     * Pending WebView callback for the current request; null when no request is waiting.
     */
    private var fileUploadCallback: ValueCallback<Array<Uri>>? = null
    /**
     * Supported accept types of the pending request, read by showMediaChooser and cleared once the
     * request is answered.
     */
    private var filteredAcceptTypes: List<String>? = null

    private val localeContext: LocaleContext = LocaleContextHolder.getLocaleContext()

    private fun handleActivityResult(result: ActivityResult) {
        // A successful result with data yields its data URI; one without data is treated as a
        // camera capture and yields photoUploadUri; a cancelled result yields null.
        val uris: Array<Uri>? = if (result.resultCode == Activity.RESULT_OK) {
            if (result.data == null) {
                photoUploadUri?.let { arrayOf(it) }
            } else {
                result.data?.dataString?.let { arrayOf(it.toUri()) }
            }
        } else {
            null
        }

        // The callback is cleared right after delivery so a later result or request cannot invoke
        // it twice.
        fileUploadCallback?.onReceiveValue(uris)
        fileUploadCallback = null
        filteredAcceptTypes = null
    }

    /**
     * Both launchers are registered in the constructor, so the helper must be created while the
     * fragment can still register for activity results.
     */
    private val activityResultLauncher: ActivityResultLauncher<Intent> = fragment.registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result -> handleActivityResult(result) }

    private val writePermissionLauncher = fragment.registerForActivityResult(ActivityResultContracts.RequestPermission()) { isGranted ->
        fragment.context?.let { context ->
            if (isGranted) {
                showMediaChooser(context)
            } else {
                Toast.makeText(context, localeContext.getString(R.string.ui_web_view_media_upload_permission_not_granted), Toast.LENGTH_LONG).show()
                // A denied permission answers the request with null, the same as a cancelled
                // chooser.
                fileUploadCallback?.onReceiveValue(null)
                fileUploadCallback = null
                filteredAcceptTypes = null
            }
        }
    }

    private fun cameraIntent(context: Context): Intent? {
        // The camera option is built only when some activity resolves the capture intent, and only
        // then is an empty MediaStore image row inserted as its output.
        return Intent(MediaStore.ACTION_IMAGE_CAPTURE).takeIf { it.resolveActivity(context.packageManager) != null }?.also {
            photoUploadUri = context.contentResolver.insert(
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                ContentValues()
            )
            it.putExtra(MediaStore.EXTRA_OUTPUT, photoUploadUri)
        }
    }

    private fun chooserIntent(cameraIntent: Intent?, contentIntent: Intent): Intent {
        return Intent(Intent.ACTION_CHOOSER).also {
            it.putExtra(Intent.EXTRA_INTENT, contentIntent)
            it.putExtra(Intent.EXTRA_TITLE, localeContext.getString(R.string.ui_web_view_media_upload))

            if (cameraIntent != null) {
                it.putExtra(Intent.EXTRA_INITIAL_INTENTS, arrayOf(cameraIntent))
            } else {
                // Without a camera intent an empty array is still passed for the initial intents.
                it.putExtra(Intent.EXTRA_INITIAL_INTENTS, arrayOf<Parcelable>())
            }
        }
    }

    /**
     * Precondition: acceptTypes is non-empty. Example: ["image/png", "video/mp4"] gives type
     * "image/png" and EXTRA_MIME_TYPES ["image/png", "video/mp4"].
     */
    private fun contentSelectionIntent(acceptTypes: List<String>): Intent {
        return Intent(Intent.ACTION_GET_CONTENT).also {
            it.addCategory(Intent.CATEGORY_OPENABLE)
            it.type = acceptTypes[0]

            if (acceptTypes.size > 1) {
                it.putExtra(Intent.EXTRA_MIME_TYPES, acceptTypes.toTypedArray())
            }
        }
    }

    /**
     * Returns true only below Android 11 when the write permission is missing, in which case the
     * chooser is deferred to the permission callback; for example, API 29 without the permission
     * gives true, while API 30 always gives false.
     */
    private fun requestWritePermissionIfNeededAndContinue(context: Context): Boolean = Build.VERSION.SDK_INT < Build.VERSION_CODES.R &&
        (ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED).also {
        if (it) {
            writePermissionLauncher.launch(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        }
    }

    private fun showMediaChooser(context: Context) {
        val acceptTypes = filteredAcceptTypes ?: return

        activityResultLauncher.launch(
            chooserIntent(
                cameraIntent = cameraIntent(context),
                contentIntent = contentSelectionIntent(acceptTypes)
            )
        )
    }

    fun showMediaChooserIfSupported(context: Context, fileUploadCallback: ValueCallback<Array<Uri>>?, params: WebChromeClient.FileChooserParams?): Boolean {
        // A still-pending earlier request is answered with null before the new one replaces it.
        this.fileUploadCallback?.onReceiveValue(null)
        this.fileUploadCallback = null

        filteredAcceptTypes = params?.acceptTypes
            ?.filter { acceptType -> webViewUploadSupportedMimeTypes.any { acceptType.startsWith(it) } }
            ?.ifEmpty { null }
            ?: return false

        this.fileUploadCallback = fileUploadCallback

        if (!requestWritePermissionIfNeededAndContinue(context)) {
            showMediaChooser(context)
        }

        // True tells the caller that this helper now owns the callback and will answer it.
        return true
    }
}
