/*
 * Provides a single shared instance that takes a new app configuration JSON, waits for its asset
 * pack, stores it in legacy shared preferences and notifies listeners. configure must run first,
 * otherwise saving throws IllegalStateException. setAppConfig, called on the main thread,
 * delegates to setAppConfigWithoutNotifying. On success that path notifies listeners, and in every
 * case it then posts the caller's completion to the UI thread. Listeners are held only weakly, so
 * callers must keep their own strong reference.
 */
package fi.selbenix.maggio.library.io

import android.annotation.SuppressLint
import android.content.Context
import android.content.SharedPreferences
import fi.selbenix.common.Assertions
import fi.selbenix.common.Log
import fi.selbenix.common.UiThreadExecutor
import fi.selbenix.common.extensions.ifNotNullOrBlank
import fi.selbenix.common.utils.AndroidVersionUtils
import fi.selbenix.maggio.library.assetpacks.AssetPackDownloader
import java.lang.ref.WeakReference
import org.json.JSONException
import org.json.JSONObject

enum class AppConfigUpdate {
    INSTANCE;

    interface Listener {
        fun onAppConfigUpdated()
    }

    /**
     * Guarded by synchronizing on the list itself; entries whose listener was garbage collected
     * are removed during the next notification.
     */
    private val updateListeners: MutableList<WeakReference<Listener>> = ArrayList()
    private var context: Context? = null
    private var assetPackDownloader: AssetPackDownloader? = null
    /**
     * Created once in configure and reused for every save; apply writes asynchronously.
     */
    private var editor: SharedPreferences.Editor? = null

    private var uiThreadExecutor: UiThreadExecutor = UiThreadExecutor

    private fun setAppConfigWithoutNotifying(contents: String?, eTag: String?, completion: (Boolean) -> Unit) {
        Assertions.assertMainThread()

        Log.debug("$contents")

        if (editor == null) {
            throw IllegalStateException("This class has not been configured")
        }
        if (assetPackDownloader == null) {
            throw IllegalStateException("This class has not been configured")
        }

        // A null or empty config counts as success and leaves the stored config untouched.
        if (contents == null || contents.length == 0) {
            completion(true)
            return
        }

        try {
            val json = JSONObject(contents)
            val manifestUrl = json.optString("asset_pack_manifest_url").ifNotNullOrBlank()

            // With both context and downloader set, the result comes only from the download
            // callback, and the early return skips the fallback below.
            context?.also { context ->
                assetPackDownloader?.also { assetPackDownloader ->
                    assetPackDownloader.downloadAssetPack(context, manifestUrl) {
                        // The config is stored only once its asset pack is available
                        if (it) {
                            editor?.also {
                                it.putString("fi.selbenix.maggio.library.UserProfile.WHO_AM_I", contents)
                                it.putString("fi.selbenix.maggio.library.UserProfile.WHO_AM_I_ETAG", eTag)
                                it.apply()
                            }
                        }
                        completion(it)
                    }
                    return
                }
            }
            // Reached only without a context; this succeeds only when there is no manifest URL,
            // and nothing is stored.
            completion(manifestUrl == null)
        } catch (e: JSONException) {
            e.printStackTrace()
            // Unparsable JSON reports failure and stores nothing.
            completion(false)
        }
    }

    private fun updateListeners(listenerRunnable: ListenerRunnable) {
        synchronized(updateListeners) {
            val listTodelete: MutableList<WeakReference<Listener>> = ArrayList()
            // Iterating over a copy lets a listener register another listener during notification
            // without a ConcurrentModificationException.
            for (ref in ArrayList(updateListeners)) {
                val listener = ref.get()
                if (listener != null) {
                    listenerRunnable.run(listener)
                } else {
                    listTodelete.add(ref)
                }
            }

            if (!listTodelete.isEmpty()) {
                Log.debug { "Removing ${listTodelete.size} weak references" }
                updateListeners.removeAll(listTodelete)
            }
        }
    }

    interface ListenerRunnable {
        fun run(listener: Listener)
    }

    fun addUpdateListener(listener: Listener) {
        synchronized(updateListeners) {
            val newListener = WeakReference<Listener>(listener)
            updateListeners.add(newListener)
        }
    }

    @SuppressLint("CommitPrefEdits")
    fun configure(context: Context, assetPackDownloader: AssetPackDownloader) {
        this.context = context
        editor = AndroidVersionUtils.legacyPreferences(context).edit()
        this.assetPackDownloader = assetPackDownloader
    }

    fun setAppConfig(contents: String?, eTag: String?, completion: ((Boolean) -> Unit)) {
        Assertions.assertMainThread()
        setAppConfigWithoutNotifying(contents, eTag) { success ->
            if (success) {
                updateListeners(object : ListenerRunnable {
                    override fun run(listener: Listener) {
                        listener.onAppConfigUpdated()
                    }

                })
            }
            // The completion is always posted to the UI thread, also on failure, and only after
            // any listeners have run.
            uiThreadExecutor.execute {
                completion(success)
            }
        }
    }
}
