/*
 * Downloads an app configuration into memory using etag-based conditional requests and hands the
 * body to an AppconfigStore. The constructor builds one EtagDownload over an in-memory
 * URLDownload. Each download call checks connectivity first, then passes a delegate that reads and
 * writes the etag in SharedPreferences. The etag is offered only while the store already holds a
 * config, and it is cleared whenever the final result is FAILED, so the next request asks for the
 * full body again.
 */
package fi.selbenix.common.appconfig;

import android.content.SharedPreferences;

import fi.selbenix.common.Log;
import fi.selbenix.common.interfaces.IUrlDownloadQueue;
import fi.selbenix.common.interfaces.UrlDownloadFactory;
import fi.selbenix.common.networking.EtagDownload;
import fi.selbenix.common.networking.NetworkStateProvider;
import fi.selbenix.common.urldownload.URLDownload;

import java.net.URL;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;

public final class AppconfigDownload<T extends SdkConfig> {
    private final AppconfigStore<T> appconfigStore;
    private final NetworkStateProvider networkStateProvider;
    private final EtagDownload download;
    private final SharedPreferences preferences;

    public AppconfigDownload(URL url, UrlDownloadFactory downloadFactory, IUrlDownloadQueue downloadQueue, AppconfigStore<T> appconfigStore,
                             SharedPreferences preferences,
                             NetworkStateProvider networkStateProvider) {
        Intrinsics.checkNotNullParameter(url, "url");
        Intrinsics.checkNotNullParameter(downloadFactory, "downloadFactory");
        Intrinsics.checkNotNullParameter(downloadQueue, "downloadQueue");
        Intrinsics.checkNotNullParameter(appconfigStore, "appconfigStore");
        Intrinsics.checkNotNullParameter(preferences, "preferences");
        Intrinsics.checkNotNullParameter(networkStateProvider, "networkStateProvider");
        this.appconfigStore = appconfigStore;
        this.preferences = preferences;
        this.networkStateProvider = networkStateProvider;

        URLDownload urlDownload = downloadFactory.downloadToMemory(url);
        Intrinsics.checkNotNullExpressionValue(urlDownload, "downloadToMemory(...)");
        // Built once and reused by every download call, so all requests share the same URL and
        // queue.
        this.download = new EtagDownload(urlDownload, downloadQueue);
    }

    public final void download(final Function1<? super EtagDownload.Result, Unit> completion) {
        Intrinsics.checkNotNullParameter(completion, "completion");
        // While offline nothing is queued: completion gets FAILED at once, and the stored etag is
        // left as it was because the delegate never runs.
        if (!networkStateProvider.isInternetConnectionAvailable()) {
            Log.debug(AppconfigDownload::internetUnavailableMessage);
            completion.invoke(EtagDownload.Result.FAILED);
            return;
        }
        download.download(new EtagDownload.Delegate() {

            @Override
            public String getEtag() {
                // An etag is only sent when a stored appconfig exists to fall back on
                return appconfigStore.getAppconfig() != null
                        ? preferences.getString("richieappconfigetag", null)
                        : null;
            }

            @Override
            public void setEtag(String etag) {
                // apply() updates the in-memory preferences immediately and writes them to disk
                // asynchronously.
                preferences.edit().putString("richieappconfigetag", etag).apply();
            }

            @Override
            public void onDownloadCompleted(URLDownload download, EtagDownload.Result result) {
                Intrinsics.checkNotNullParameter(download, "download");
                Intrinsics.checkNotNullParameter(result, "result");
                EtagDownload.Result newResult = result;
                // A SUCCESS is downgraded to FAILED when the body is missing or the store rejects
                // it, so a config that could not be stored is never reported as a success.
                if (result == EtagDownload.Result.SUCCESS) {
                    String response = download.getResponseAsUTF8String();
                    if (response == null || !appconfigStore.setAppConfig(response)) {
                        newResult = EtagDownload.Result.FAILED;
                    }
                }
                // Removing the etag after any failure makes the next request go out without one,
                // so a stale etag cannot keep a missing or rejected config from being fetched
                // again; other results keep the etag.
                if (newResult == EtagDownload.Result.FAILED) {
                    preferences.edit().remove("richieappconfigetag").apply();
                }
                completion.invoke(newResult);
            }
        });
    }

    /**
     * Used as a method reference for Log.debug on the offline path in download.
     */
    private static String internetUnavailableMessage() {
        return "Internet connection not available.";
    }
}
