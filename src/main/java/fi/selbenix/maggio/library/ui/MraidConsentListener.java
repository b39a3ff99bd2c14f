/*
 * Receives callbacks from an MRAID web view wrapper and acts on only two of them. A close request
 * runs the callback given to the constructor. A consent message is parsed from JSON and stored in
 * the PrivacyPolicyConsent passed in. Every other callback is empty apart from Kotlin null checks
 * on its arguments, and those that return a value return false or null. The consent object may be
 * null; consent JSON is then still parsed, but nothing is stored.
 */
package fi.selbenix.maggio.library.ui;

import android.net.Uri;
import android.view.View;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import fi.selbenix.ads.MraidWebViewWrapper;
import fi.selbenix.common.Log;
import fi.selbenix.maggio.library.model.PrivacyPolicyConsent;

import java.util.List;

import kotlin.jvm.internal.Intrinsics;
import kotlin.collections.ArraysKt;
import kotlin.jvm.functions.Function0;

import org.json.JSONArray;
import org.json.JSONObject;

public final class MraidConsentListener implements MraidWebViewWrapper.Listener {
    /**
     * Run on every onClose call; the constructor requires it to be non-null.
     */
    private final Function0 onCloseCallback;
    /**
     * May be null, in which case onSetConsent has nowhere to store parsed data.
     */
    private final PrivacyPolicyConsent privacyPolicyConsent;

    public MraidConsentListener(PrivacyPolicyConsent privacyPolicyConsent, Function0 onCloseCallback) {
        Intrinsics.checkNotNullParameter(onCloseCallback, "onCloseCallback");
        this.privacyPolicyConsent = privacyPolicyConsent;
        this.onCloseCallback = onCloseCallback;
    }

    @Override // fi.selbenix.ads.MraidWebViewWrapper.Listener
    public boolean contentInterceptedByClient(String url) {
        Intrinsics.checkNotNullParameter(url, "url");
        return false;
    }

    @Override // fi.selbenix.ads.MraidWebViewWrapper.Listener
    public void onClose() {
        this.onCloseCallback.invoke();
    }

    @Override // fi.selbenix.ads.MraidWebViewWrapper.Listener
    public void onConsoleMessage(String message) {
    }

    @Override // fi.selbenix.ads.MraidWebViewWrapper.Listener
    public void onEventReceived(String name, String data) {
    }

    @Override // fi.selbenix.ads.MraidWebViewWrapper.Listener
    public void onHideCustomView(WebView webView) {
        Intrinsics.checkNotNullParameter(webView, "webView");
    }

    @Override // fi.selbenix.ads.MraidWebViewWrapper.Listener
    public void onLinkClicked(String url) {
    }

    @Override // fi.selbenix.ads.MraidWebViewWrapper.Listener
    public void onOpenSignIn() {
    }

    @Override // fi.selbenix.ads.MraidWebViewWrapper.Listener
    public void onPageCommitVisible(WebView webView, String url) {
        Intrinsics.checkNotNullParameter(webView, "view");
        Intrinsics.checkNotNullParameter(url, "url");
    }

    @Override // fi.selbenix.ads.MraidWebViewWrapper.Listener
    public void onProgressChanged(WebView webView, int progress) {
        Intrinsics.checkNotNullParameter(webView, "view");
    }

    @Override // fi.selbenix.ads.MraidWebViewWrapper.Listener
    public void onSetConsent(String consentJson) {
        Intrinsics.checkNotNullParameter(consentJson, "consentJson");
        try {
            JSONObject rootObject = new JSONObject(consentJson);
            if (rootObject.has("consent")) {
                JSONObject consentObject = rootObject.getJSONObject("consent");
                // Missing string fields fall back to the empty string, so setConsentData always
                // receives two non-null strings.
                String iabTcString = consentObject.optString("iabTcString", "");
                String iabUsString = consentObject.optString("iabUsString", "");
                // A missing or non-array "keys" value gives an empty key list. Example:
                // {"consent":{"keys":["a","b"]}} stores empty strings for both IAB fields and the
                // list ["a", "b"].
                JSONArray keysArray = consentObject.optJSONArray("keys");
                if (keysArray == null) {
                    keysArray = new JSONArray();
                }
                int length = keysArray.length();
                String[] keys = new String[length];
                for (int index = 0; index < length; index++) {
                    keys[index] = keysArray.getString(index);
                }
                List<String> list = ArraysKt.toList(keys);
                PrivacyPolicyConsent consent = this.privacyPolicyConsent;
                if (consent != null) {
                    Intrinsics.checkNotNull(iabTcString);
                    Intrinsics.checkNotNull(iabUsString);
                    consent.setConsentData(iabTcString, iabUsString, list);
                }
            }
        } catch (Exception e) {
            Log.error(e.toString());
        }
    }

    @Override // fi.selbenix.ads.MraidWebViewWrapper.Listener
    public void onSetSwipingEnabled(boolean enabled) {
    }

    @Override // fi.selbenix.ads.MraidWebViewWrapper.Listener
    public void onShowCustomView(WebView webView, View view, WebChromeClient.CustomViewCallback customViewCallback) {
        Intrinsics.checkNotNullParameter(webView, "webView");
        Intrinsics.checkNotNullParameter(view, "view");
        Intrinsics.checkNotNullParameter(customViewCallback, "callback");
    }

    @Override // fi.selbenix.ads.MraidWebViewWrapper.Listener
    public boolean onShowFileChooser(ValueCallback<Uri[]> valueCallback, WebChromeClient.FileChooserParams fileChooserParams) {
        return false;
    }

    @Override // fi.selbenix.ads.MraidWebViewWrapper.Listener
    public void onWebViewLoadFailed(int errorCode, String description, String failingUrl) {
    }

    @Override // fi.selbenix.ads.MraidWebViewWrapper.Listener
    public void onWebViewLoaded(boolean success) {
    }

    @Override // fi.selbenix.ads.MraidWebViewWrapper.Listener
    public WebResourceResponse shouldInterceptRequest(WebView webView, String url) {
        Intrinsics.checkNotNullParameter(webView, "view");
        Intrinsics.checkNotNullParameter(url, "url");
        // Returns null for every request.
        return null;
    }

    @Override // fi.selbenix.ads.MraidWebViewWrapper.Listener
    public boolean skipOverrideUrlLoading(View view, String url) {
        Intrinsics.checkNotNullParameter(view, "webView");
        Intrinsics.checkNotNullParameter(url, "url");
        // Returns false for every URL.
        return false;
    }
}
