/*
 * Builds each appdata URL from the configured base, the version path and the app identifier. It
 * sets up an analytics uploader that has no upload URL, so it serves only to keep and hand out the
 * user token. The ad selector is read back from preferences at construction and refreshed by a
 * downloader that setUsesSlotAds starts. A download replaces the selector and its ETag only when
 * it parses, and slotAd reads whichever selector is current. The mraid.js file is rewritten from
 * MraidScript whenever its content differs.
 */
package fi.selbenix.ads;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import fi.selbenix.ads.interfaces.AppdataNetworking;
import fi.selbenix.ads.interfaces.IAnalyticsUserTokenDownloader;
import fi.selbenix.ads.interfaces.SlotAdSelectorDownloaderListener;
import fi.selbenix.common.Helpers;
import fi.selbenix.common.Log;
import fi.selbenix.common.StorageOption;
import fi.selbenix.maggio.library.standalone.R;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Collections;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import org.json.JSONObject;

/**
 * The ad SDK of one app identifier. It holds the appdata networking, the analytics user token
 * (asked from the appdata server once, then kept in the analytics event store), the ad selector
 * that names each ad slot's provider, and the mraid.js file that ad pages load. The app reaches
 * its non-public members through AdsPrivateApi.
 *
 * Appdata server paths, under the base URL R.string.richie_appdata_url:
 * GET v1/{appId}/user-token gives {"token": "..."}; GET v1/{appId}/ad-selector.json gives
 * {"slots": {"<slot>": {"ad_provider": "...", "ad_data": {...}}}}, with ETag.
 */
public final class AdManager implements SlotAdSelectorDownloaderListener {
    /**
     * Prefixed to the app identifier to name the preferences file, so app identifier "news" uses
     * "richie-ads-news".
     */
    private static final String PREFERENCES_PREFIX = "richie-ads-";
    /**
     * The raw selector JSON is written only together with the ETag key below, so the two always
     * describe the same download.
     */
    private static final String AD_SELECTOR_KEY = "ad_selector";
    private static final String AD_SELECTOR_ETAG_KEY = "ad_selector_etag";

    /** The ad of one slot: the provider's id and the data that the provider reads. */
    public static final class SlotAd {
        public final String adProvider;
        public final String adData;

        SlotAd(String adProvider, String adData) {
            this.adProvider = adProvider;
            this.adData = adData;
        }
    }

    private final Application mApplication;
    private final String mAppIdentifier;
    private final StorageOption mStorageOption;
    private final AppdataNetworking mAppdataNetworking;
    // Kept for the token requests of a build that can read the advertising id; none can here.
    private final boolean mAdvertisingIdTracking;
    private final String mBaseUrl;
    private final SharedPreferences mPreferences;
    private final AnalyticsEventUploader mAnalyticsEvents;
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());

    /**
     * Null until setUsesSlotAds runs; whether it is set decides if setUsesSlotAds and invalidate
     * act.
     */
    private SlotAdSelectorDownloader mSlotAdSelectorDownloader;
    /**
     * Either null or an object whose "slots" member is a JSON object, as parseAdSelector
     * guarantees; slotAd relies on that.
     */
    private JSONObject mAdSelector;

    private AdManager(Application application, String appIdentifier, StorageOption storageOption,
                      AppdataNetworking appdataNetworking, boolean advertisingIdTracking) {
        mApplication = application;
        mAppIdentifier = appIdentifier;
        mStorageOption = storageOption;
        mAppdataNetworking = appdataNetworking;
        mAdvertisingIdTracking = advertisingIdTracking;
        String baseUrl = application.getString(R.string.richie_appdata_url);
        // Adds a missing trailing slash so paths join cleanly: a base ending in "appdata" becomes
        // "appdata/", and with app identifier "news" url("user-token") ends in
        // "appdata/v1/news/user-token".
        mBaseUrl = baseUrl.endsWith("/") ? baseUrl : baseUrl + "/";
        mPreferences = application.getSharedPreferences(PREFERENCES_PREFIX + appIdentifier, Context.MODE_PRIVATE);
        // Runs each task by posting it to the main looper, so the uploader's callbacks reach the
        // main thread that its @MainThread methods expect.
        Executor mainExecutor = mMainHandler::post;
        // With no upload URL and no headers this uploader never sends events; the single-thread
        // executor opens and reads its store in order.
        mAnalyticsEvents = new AnalyticsEventUploader(application, mainExecutor, Executors.newSingleThreadExecutor(),
                appIdentifier, new AnalyticsUserTokenDownloader(appdataNetworking, url("user-token")),
                appdataNetworking, null, Collections.emptyMap());
        // Restores the last good selector so slotAd can answer before any download; a missing or
        // unparsable value leaves it null.
        mAdSelector = parseAdSelector(mPreferences.getString(AD_SELECTOR_KEY, null));
    }

    private static AdManager create(Application application, String appIdentifier, StorageOption storageOption,
                                    AppdataNetworking appdataNetworking, boolean advertisingIdTracking) {
        return new AdManager(application, appIdentifier, storageOption, appdataNetworking, advertisingIdTracking);
    }

    private URL url(String name) {
        try {
            return new URL(mBaseUrl + "v1/" + mAppIdentifier + "/" + name);
        } catch (MalformedURLException e) {
            // A base that cannot form a URL fails here, already during construction when the token
            // URL is built.
            throw new IllegalStateException("Invalid appdata URL " + mBaseUrl, e);
        }
    }

    private AppdataNetworking getAppdataNetworking() {
        return mAppdataNetworking;
    }

    /** The token is delivered on the main thread, from the store or after a download. */
    private void getUserToken(IAnalyticsUserTokenDownloader.TokenListener listener) {
        // Posted because the uploader's getUserToken must run on the main thread, whichever thread
        // calls here.
        mMainHandler.post(() -> mAnalyticsEvents.getUserToken(listener));
    }

    /** Starts keeping the ad selector current: the stored one is used until a download replaces it. */
    public void setUsesSlotAds() {
        // Only the first call creates a downloader; later calls return, so the listener is
        // registered once.
        if (mSlotAdSelectorDownloader != null) {
            return;
        }
        SlotAdSelectorDownloader downloader = new SlotAdSelectorDownloader(mAppdataNetworking,
                mAppdataNetworking.downloadToMemory(url("ad-selector.json")));
        downloader.setListener(this);
        // The stored ETag is offered only while a parsed selector is held, so an unchanged answer
        // never leaves the manager without a selector.
        if (mAdSelector != null) {
            downloader.setEtag(mPreferences.getString(AD_SELECTOR_ETAG_KEY, null));
        }
        mSlotAdSelectorDownloader = downloader;
        downloader.download();
    }

    /** Asks for the ad selector again; an unchanged one (same ETag) is kept. */
    private void invalidate() {
        if (mSlotAdSelectorDownloader != null) {
            mSlotAdSelectorDownloader.download();
        }
    }

    @Override
    public void onAdSelectorDownloaded(String adSelectorJson, String etag) {
        // An answer that doesn't parse or lacks a "slots" object is ignored, and the current
        // selector and stored ETag stay.
        JSONObject adSelector = parseAdSelector(adSelectorJson);
        if (adSelector == null) {
            return;
        }
        mAdSelector = adSelector;
        // Both values go in one edit, so after a restart the ETag offered matches the selector
        // restored.
        mPreferences.edit().putString(AD_SELECTOR_KEY, adSelectorJson).putString(AD_SELECTOR_ETAG_KEY, etag).apply();
    }

    @Nullable
    private static JSONObject parseAdSelector(@Nullable String json) {
        if (json == null) {
            return null;
        }
        try {
            JSONObject adSelector = new JSONObject(json);
            // Only an object holding a "slots" object counts: {"slots": {}} is kept, while
            // {"slots": []} or {} gives null.
            return adSelector.optJSONObject("slots") != null ? adSelector : null;
        } catch (Exception e) {
            Log.error("Malformed ad selector: " + e);
            return null;
        }
    }

    /** The ad that the ad selector names for a slot; null when it names none. */
    @Nullable
    public SlotAd slotAd(@NonNull String slotIdentifier) {
        JSONObject adSelector = mAdSelector;
        // The field is read once so both checks see the same selector even if a download replaces
        // it meanwhile; "slots" can't be absent here.
        JSONObject slot = adSelector != null ? adSelector.optJSONObject("slots").optJSONObject(slotIdentifier) : null;
        // A slot whose "ad_provider" is missing or empty names no ad.
        if (slot == null || slot.optString("ad_provider", "").isEmpty()) {
            return null;
        }
        Object adData = slot.opt("ad_data");
        // ad_data may be any JSON value and is passed on as text: {"id": 7} becomes {"id":7}, and
        // a missing one becomes "{}".
        return new SlotAd(slot.optString("ad_provider"), adData != null ? adData.toString() : "{}");
    }

    /** mraid.js, written once into the app's storage; the same file on later calls. */
    private File getMraidFile() {
        // External storage is used when chosen; a null directory from sdCardFilesDir falls back to
        // the internal files directory.
        File baseDir = mStorageOption == StorageOption.EXTERNAL ? StorageOption.sdCardFilesDir(mApplication) : null;
        File dir = new File(baseDir != null ? baseDir : mApplication.getFilesDir(), "richie-ads");
        File file = new File(dir, "mraid.js");
        // The file is read on every call and rewritten when it is missing or differs from
        // MraidScript.SOURCE, so a changed script replaces an old copy.
        if (!file.isFile() || !MraidScript.SOURCE.equals(Helpers.loadStringFromDisk(file))) {
            dir.mkdirs();
            Helpers.saveStringToDisk(file, MraidScript.SOURCE);
        }
        return file;
    }
}
