/*
 * Wraps a WebViewWrapper, applies the configured user agent, and posts page messages through a
 * handler to the main thread. handleMessage parses each message's JSON and dispatches it by type.
 * mraid calls and events go to the listener, storage calls to the key-value store, and fetches to
 * the download queue; answers go back by evaluating richie._callback in the page. An inner adapter
 * forwards the WebView's callbacks to the listener and tracks whether the current page load
 * failed. After dispose, no messages, answers or callbacks reach the page or the listener.
 */
package fi.selbenix.ads;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import fi.selbenix.common.CommonIntentLauncher;
import fi.selbenix.common.Log;
import fi.selbenix.common.interfaces.IUrlDownloadQueue;
import fi.selbenix.common.urldownload.URLDownload;

import java.net.URL;

import org.json.JSONObject;

/**
 * A WebView for ad, paywall and consent pages that load mraid.js (see MraidScript). Messages that
 * the page sends through RichieAndroidJSI, and the WebView's own callbacks, reach the listener on
 * the main thread. Storage calls use the key-value store; fetch calls go through the download
 * queue. Links that the listener doesn't take open in the browser.
 */
public class MraidWebViewWrapper {
    public interface Listener {
        boolean contentInterceptedByClient(String url);

        void onClose();

        void onConsoleMessage(String message);

        void onEventReceived(String name, String data);

        void onHideCustomView(WebView webView);

        void onLinkClicked(String url);

        void onOpenSignIn();

        void onPageCommitVisible(WebView webView, String url);

        void onProgressChanged(WebView webView, int progress);

        void onSetConsent(String consentJson);

        void onSetSwipingEnabled(boolean enabled);

        void onShowCustomView(WebView webView, View view, WebChromeClient.CustomViewCallback callback);

        boolean onShowFileChooser(ValueCallback<Uri[]> filePathCallback, WebChromeClient.FileChooserParams fileChooserParams);

        void onWebViewLoadFailed(int errorCode, String description, String failingUrl);

        void onWebViewLoaded(boolean success);

        WebResourceResponse shouldInterceptRequest(WebView webView, String url);

        boolean skipOverrideUrlLoading(View view, String url);
    }

    private final Context mContext;
    private final KeyValueStore mKeyValueStore;
    private final IUrlDownloadQueue mDownloadQueue;
    private final WebViewWrapper mWebViewWrapper;
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    private @Nullable Listener mListener;
    /**
     * Set by an error after the latest page start; read when the page finishes.
     */
    private boolean mLoadFailed;
    /**
     * Once set, messages and script evaluation are skipped for good.
     */
    private boolean mDisposed;

    public MraidWebViewWrapper(@NonNull Context context, @NonNull KeyValueStore keyValueStore, @NonNull IUrlDownloadQueue downloadQueue) {
        this(context, keyValueStore, downloadQueue, false);
    }

    public MraidWebViewWrapper(@NonNull Context context, @NonNull KeyValueStore keyValueStore, @NonNull IUrlDownloadQueue downloadQueue, boolean useNestedWebView) {
        mContext = context;
        mKeyValueStore = keyValueStore;
        mDownloadQueue = downloadQueue;
        mWebViewWrapper = new WebViewWrapper(context, null, useNestedWebView);
        CustomWebViewUserAgentHolder.apply(mWebViewWrapper.getView());
        // Bridge calls are posted to the main handler, so handleMessage and the listener run on
        // the main thread.
        mWebViewWrapper.configureJavascriptInterface((type, name, json) -> mMainHandler.post(() -> handleMessage(type, name, json)));
        mWebViewWrapper.configureWebViewClients(new WebViewClientAdapter());
    }

    @NonNull
    public WebView getWebView() {
        return mWebViewWrapper.getView();
    }

    @Nullable
    public Listener getListener() {
        return mListener;
    }

    public void setListener(@Nullable Listener listener) {
        mListener = listener;
    }

    public void evaluateJavascript(@NonNull String js) {
        if (!mDisposed) {
            mWebViewWrapper.evaluateJavascript(js, null);
        }
    }

    /** Stops the page; later messages and callbacks are dropped. */
    public void dispose() {
        mDisposed = true;
        mListener = null;
        // Removing posted messages drops those still queued, and mDisposed stops any that are
        // posted later.
        mMainHandler.removeCallbacksAndMessages(null);
        mWebViewWrapper.dispose();
    }

    void handleMessage(String type, String name, String json) {
        Listener listener = mListener;
        // Without a listener every message is dropped, storage and fetch calls included.
        if (mDisposed || listener == null || type == null || name == null) {
            return;
        }
        JSONObject data;
        try {
            // A null or empty JSON string is read as {}; malformed JSON drops the message.
            data = json != null && !json.isEmpty() ? new JSONObject(json) : new JSONObject();
        } catch (Exception e) {
            Log.warn("Malformed message " + type + "/" + name + ": " + json);
            return;
        }
        switch (type) {
            case "mraid":
                // The raw JSON is passed along for calls that forward it whole, such as
                // setConsent.
                handleMraidMessage(listener, name, data, json);
                break;
            case "event":
                // Events get the raw JSON, such as {"payload": {"name": ..., "params": {...}}}
                // from richie.triggerAnalyticsEvent.
                listener.onEventReceived(name, json);
                break;
            case "storage":
                handleStorageMessage(name, data);
                break;
            case "fetch":
                handleFetch(data);
                break;
            default:
                Log.warn("Unknown message type " + type + "/" + name);
        }
    }

    private void handleMraidMessage(Listener listener, String name, JSONObject data, String json) {
        switch (name) {
            case "close":
                listener.onClose();
                break;
            case "open":
                openLink(listener, data.optString("url", ""));
                break;
            case "openSignIn":
                listener.onOpenSignIn();
                break;
            case "setSwipingEnabled":
                // A missing "enabled" means enabled; the script always sends it as true or false.
                listener.onSetSwipingEnabled(data.optBoolean("enabled", true));
                break;
            case "setConsent":
                listener.onSetConsent(json);
                break;
            default:
                Log.warn("Unsupported MRAID call " + name);
        }
    }

    private void handleStorageMessage(String name, JSONObject data) {
        // A missing key becomes the empty string.
        String key = data.optString("key", "");
        switch (name) {
            case "get":
                // An absent key answers null to the page's callback.
                answer(data.optString("callbackId"), mKeyValueStore.get(key));
                break;
            case "set":
                // isNull is true both for a JSON null and for a missing value, so set with null,
                // or with undefined (which JSON.stringify omits), removes the key.
                mKeyValueStore.set(key, data.isNull("value") ? null : data.optString("value"));
                break;
            case "remove":
                mKeyValueStore.remove(key);
                break;
            default:
                Log.warn("Unsupported storage call " + name);
        }
    }

    /** Answers {"status": code, "body": text}; status 0 when the request didn't complete. */
    private void handleFetch(JSONObject data) {
        // Read before the URL so that even a malformed URL gets an answer; a missing id becomes
        // "".
        final String callbackId = data.optString("callbackId");
        URL url;
        try {
            url = new URL(data.optString("url"));
        } catch (Exception e) {
            // A malformed URL answers {"status": 0, "body": null} at once.
            answer(callbackId, fetchResult(0, null));
            return;
        }
        URLDownload download = new URLDownload(url);
        download.setListener(new URLDownload.Listener() {
            @Override
            public void onCompletion(@NonNull URLDownload finished, boolean success, @Nullable Exception exception) {
                // A download that didn't succeed reports status 0, with whatever
                // getResponseAsUTF8String gives as the body.
                JSONObject result = fetchResult(success ? finished.getHttpStatusCode() : 0, finished.getResponseAsUTF8String());
                // Posted to the main thread, where evaluateJavascript runs and checks mDisposed.
                mMainHandler.post(() -> answer(callbackId, result));
            }
        });
        mDownloadQueue.queueDownload(download);
    }

    private static JSONObject fetchResult(int status, @Nullable String body) {
        JSONObject result = new JSONObject();
        try {
            result.put("status", status);
            // JSONObject.NULL serializes as null, so the page sees body: null.
            result.put("body", body != null ? body : JSONObject.NULL);
        } catch (Exception ignored) {
        }
        return result;
    }

    private void answer(String callbackId, @Nullable Object result) {
        Object value = result != null ? result : JSONObject.NULL;
        // Strings are quoted as JS literals and other values use their JSON text: a stored abc
        // answers _callback("3", "abc"), and a fetch answers _callback("4", {"status":200,...}).
        String literal = value instanceof String ? JSONObject.quote((String) value) : value.toString();
        // The window.richie check keeps a page without the script from throwing.
        evaluateJavascript("window.richie && richie._callback(" + JSONObject.quote(callbackId) + ", " + literal + ");");
    }

    private void openLink(Listener listener, String url) {
        // An open call without a url arrives as "" and is ignored.
        if (url.isEmpty()) {
            return;
        }
        // The listener is told first; the browser opens whatever the listener does.
        listener.onLinkClicked(url);
        CommonIntentLauncher.openUrl(url, mContext);
    }

    private class WebViewClientAdapter implements WebViewWrapper.WebViewClient {
        @Override
        public void onConsoleMessage(View view, String message) {
            if (mListener != null) mListener.onConsoleMessage(message);
        }

        @Override
        public void onHideCustomView(WebView webView) {
            if (mListener != null) mListener.onHideCustomView(webView);
        }

        @Override
        public void onPageCommitVisible(WebView webView, String url) {
            if (mListener != null) mListener.onPageCommitVisible(webView, url);
        }

        @Override
        public void onPageFinished(View view, String url) {
            // Reports success unless an error arrived since the page started.
            if (mListener != null) mListener.onWebViewLoaded(!mLoadFailed);
        }

        @Override
        public void onPageStarted(View view, String url) {
            mLoadFailed = false;
        }

        @Override
        public void onProgressChanged(View view, int newProgress) {
            if (mListener != null) mListener.onProgressChanged(getWebView(), newProgress);
        }

        @Override
        public void onReceivedError(View view, int errorCode, String description, String failingUrl) {
            mLoadFailed = true;
            if (mListener != null) mListener.onWebViewLoadFailed(errorCode, description, failingUrl);
        }

        @Override
        public void onShowCustomView(WebView webView, View view, WebChromeClient.CustomViewCallback callback) {
            if (mListener != null) mListener.onShowCustomView(webView, view, callback);
        }

        @Override
        public boolean onShowFileChooser(ValueCallback<Uri[]> filePathCallback, WebChromeClient.FileChooserParams fileChooserParams) {
            // Without a listener the chooser request is answered with false.
            return mListener != null && mListener.onShowFileChooser(filePathCallback, fileChooserParams);
        }

        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
            Listener listener = mListener;
            return listener != null ? listener.shouldInterceptRequest(view, url) : null;
        }

        /**
         * The listener may let the WebView load the URL (skipOverrideUrlLoading) or take it
         * (contentInterceptedByClient); any other link opens in the browser.
         */
        @Override
        public boolean shouldOverrideUrlLoading(View view, String url) {
            Listener listener = mListener;
            if (listener == null || listener.skipOverrideUrlLoading(view, url)) {
                // Returning false lets the WebView load the URL itself.
                return false;
            }
            if (listener.contentInterceptedByClient(url)) {
                return true;
            }
            // The link is reported to the listener and then opened in the browser.
            openLink(listener, url);
            return true;
        }
    }
}
