/*
 * Stand-in for Google Mobile Ads (com.google.android.gms:play-services-ads is not served here).
 * Not the real SDK: only the members the app calls. Keeps the web views registered with it; no
 * ad service is contacted.
 */
package com.google.android.gms.ads;

import android.os.Looper;
import android.webkit.WebView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public final class MobileAds {
    private static final List<WeakReference<WebView>> registeredWebViews = new ArrayList<>();

    private MobileAds() {
    }

    /** Must be called on the main thread, as the real SDK requires. */
    public static void registerWebView(WebView webView) {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            throw new IllegalStateException("#008 Must be called on the main UI thread.");
        }
        registeredWebViews.add(new WeakReference<>(webView));
    }

    public static boolean isWebViewRegistered(WebView webView) {
        for (WeakReference<WebView> reference : registeredWebViews) {
            if (reference.get() == webView) {
                return true;
            }
        }
        return false;
    }
}
