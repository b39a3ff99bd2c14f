/*
 * Stand-in for Google Mobile Ads (com.google.android.gms:play-services-ads is not served here).
 * Not the real SDK: only the members the app calls. No ad service is contacted: a request
 * "loads" a plain placeholder (a solid box labelled "Ad") of the first requested size and then
 * tells the listener on the main thread, as the real view does after a fill.
 */
package com.google.android.gms.ads.admanager;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.LoadAdError;

public class AdManagerAdView extends FrameLayout {
    public static final int ERROR_CODE_INVALID_REQUEST = 1;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private String adUnitId;
    private AdSize[] adSizes = new AdSize[0];
    private AdSize adSize;
    private boolean manualImpressionsEnabled;
    private int manualImpressionCount;
    private AppEventListener appEventListener;
    private AdListener adListener;
    private AdManagerAdRequest lastRequest;
    private boolean destroyed;

    public AdManagerAdView(Context context) {
        super(context);
    }

    public String getAdUnitId() {
        return adUnitId;
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public void setAdSizes(AdSize... adSizes) {
        this.adSizes = adSizes.clone();
    }

    public AdSize[] getAdSizes() {
        return adSizes.clone();
    }

    /** The size of the loaded ad; null until an ad has loaded. */
    public AdSize getAdSize() {
        return adSize;
    }

    public void setManualImpressionsEnabled(boolean enabled) {
        manualImpressionsEnabled = enabled;
    }

    public AppEventListener getAppEventListener() {
        return appEventListener;
    }

    public void setAppEventListener(AppEventListener listener) {
        appEventListener = listener;
    }

    public AdListener getAdListener() {
        return adListener;
    }

    public void setAdListener(AdListener listener) {
        adListener = listener;
    }

    public AdManagerAdRequest getLastRequest() {
        return lastRequest;
    }

    public void loadAd(AdManagerAdRequest request) {
        lastRequest = request;
        // Without an ad unit id or ad sizes, this stub reports failure code 1 to the listener on
        // the main thread. The real view instead throws IllegalStateException when loadAd is
        // called before both are set.
        if (destroyed || adUnitId == null || adUnitId.isEmpty() || adSizes.length == 0) {
            final LoadAdError error = new LoadAdError(ERROR_CODE_INVALID_REQUEST, "Invalid request");
            mainHandler.post(() -> {
                if (adListener != null) {
                    adListener.onAdFailedToLoad(error);
                }
            });
            return;
        }
        final AdSize size = adSizes[0];
        mainHandler.post(() -> {
            if (destroyed) {
                return;
            }
            showPlaceholder(size);
            if (adListener != null) {
                adListener.onAdLoaded();
            }
        });
    }

    private void showPlaceholder(AdSize size) {
        adSize = size;
        removeAllViews();
        float density = getResources().getDisplayMetrics().density;
        TextView placeholder = new TextView(getContext());
        placeholder.setText("Ad");
        placeholder.setGravity(Gravity.CENTER);
        placeholder.setTextColor(Color.rgb(0x33, 0x33, 0x33));
        placeholder.setBackgroundColor(Color.rgb(0xE0, 0xE0, 0xE0));
        addView(placeholder, new LayoutParams(
                Math.round(size.getWidth() * density),
                Math.round(size.getHeight() * density),
                Gravity.CENTER));
    }

    /** Counts an impression; the real SDK accepts one only with manual impressions enabled. */
    public void recordManualImpression() {
        if (manualImpressionsEnabled && adSize != null && !destroyed) {
            manualImpressionCount++;
        }
    }

    public int getManualImpressionCount() {
        return manualImpressionCount;
    }

    public void destroy() {
        destroyed = true;
        adListener = null;
        appEventListener = null;
        mainHandler.removeCallbacksAndMessages(null);
        removeAllViews();
    }
}
