package fi.selbenix.googleads;

import android.webkit.WebView;

import com.google.android.gms.ads.MobileAds;

import kotlin.jvm.internal.Intrinsics;

public final class GoogleAdViewProviderKt {
   /**
    * Registers the WebView with Google Mobile Ads. Must run on the main UI thread.
    */
   public static final void registerWebViewForGoogleAds(WebView webView) {
      Intrinsics.checkNotNullParameter(webView, "webView");
      MobileAds.registerWebView(webView);
   }
}
