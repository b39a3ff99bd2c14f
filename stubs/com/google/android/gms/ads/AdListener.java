/*
 * Stand-in for Google Mobile Ads (com.google.android.gms:play-services-ads is not served here).
 * Not the real SDK: only the members the app calls. Receives the outcome of an ad request.
 */
package com.google.android.gms.ads;

public abstract class AdListener {
    public void onAdLoaded() {
    }

    public void onAdFailedToLoad(LoadAdError error) {
    }
}
