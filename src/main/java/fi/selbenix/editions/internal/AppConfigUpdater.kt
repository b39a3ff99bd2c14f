/*
 * Builds the appconfig URL once, at construction, from the app id, the app's version name and
 * code, and the device type string. It hands that URL to an AppconfigDownload, which writes into
 * the given store and preferences and uses the network state provider. updateAppConfig only starts
 * that download and reduces its result to a boolean, so callers never see the parsed configuration
 * directly.
 */
package fi.selbenix.editions.internal

import android.content.Context
import android.content.SharedPreferences
import fi.selbenix.common.appconfig.AppconfigDownload
import fi.selbenix.common.appconfig.AppconfigStore
import fi.selbenix.common.appconfig.SdkConfig
import fi.selbenix.common.interfaces.IUrlDownloadQueue
import fi.selbenix.common.interfaces.UrlDownloadFactory
import fi.selbenix.common.networking.EtagDownload
import fi.selbenix.common.networking.NetworkStateProvider
import fi.selbenix.editions.internal.io.appConfigPath
import fi.selbenix.maggio.library.standalone.R
import java.net.URL

/**
 * Fetches the app's configuration from the distribution service (the same document the app
 * reads; the store keeps the part it parses) with its ETag.
 */
internal class AppConfigUpdater<T : SdkConfig>(
    context: Context,
    appId: String,
    downloadFactory: UrlDownloadFactory,
    downloadQueue: IUrlDownloadQueue,
    appconfigStore: AppconfigStore<T>,
    preferences: SharedPreferences,
    networkStateProvider: NetworkStateProvider,
) {
    private val download: AppconfigDownload<T>

    init {
        // Looks up this app's own package to get its version name and code; a null versionName
        // becomes an empty string in the path.
        val packageInfo = context.packageManager.getPackageInfo(context.packageName, 0)
        // versionCode is deprecated on newer platforms, and the suppression keeps using it as a
        // string in the path.
        @Suppress("DEPRECATION")
        val path = "v4/appconfig" + appConfigPath(
            appId,
            packageInfo.versionName ?: "",
            packageInfo.versionCode.toString(),
            context.getString(fi.selbenix.common.R.string.richiecommon_device_type),
        )
        // removeSuffix drops one trailing slash from the endpoint so that exactly one slash joins
        // it to the path. A malformed result throws MalformedURLException from the URL constructor
        // during construction.
        val url = URL(context.getString(R.string.m_distribution_service_endpoint).removeSuffix("/") + "/" + path)
        download = AppconfigDownload(url, downloadFactory, downloadQueue, appconfigStore, preferences, networkStateProvider)
    }

    /**
     * completion gets true when a new configuration was stored.
     */
    fun updateAppConfig(completion: (Boolean) -> Unit) {
        // Every EtagDownload result other than SUCCESS gives false.
        download.download { result -> completion(result == EtagDownload.Result.SUCCESS) }
    }
}
