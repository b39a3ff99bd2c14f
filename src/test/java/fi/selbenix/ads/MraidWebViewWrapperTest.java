/*
 * Checks the web view wrapper's JavaScript bridge and its URL handling under Robolectric. A
 * recording listener logs the relevant callbacks as strings, claims only one custom scheme and
 * lets local pages load in the view. The test posts bridge messages and checks that nothing
 * arrives before the main looper runs. It then compares the ordered log, the storage reply
 * evaluated as JavaScript and the stored value. Finally it drives the web view client's override
 * and page-finished callbacks.
 */
package fi.selbenix.ads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import java.util.ArrayList;
import java.util.List;

import fi.selbenix.common.urldownload.URLDownloadQueue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class MraidWebViewWrapperTest {
    static class RecordingListener implements MraidWebViewWrapper.Listener {
        final List<String> calls = new ArrayList<>();

        @Override public boolean contentInterceptedByClient(String url) {
            calls.add("intercept " + url);
            // Claims only the custom scheme; other URLs fall through to the wrapper's link
            // handling.
            return url.startsWith("richie://");
        }
        @Override public void onClose() { calls.add("close"); }
        @Override public void onConsoleMessage(String message) { }
        @Override public void onEventReceived(String name, String data) { calls.add("event " + name + " " + data); }
        @Override public void onHideCustomView(WebView webView) { }
        @Override public void onLinkClicked(String url) { calls.add("link " + url); }
        @Override public void onOpenSignIn() { calls.add("signIn"); }
        @Override public void onPageCommitVisible(WebView webView, String url) { }
        @Override public void onProgressChanged(WebView webView, int progress) { }
        @Override public void onSetConsent(String consentJson) { calls.add("consent " + consentJson); }
        @Override public void onSetSwipingEnabled(boolean enabled) { calls.add("swiping " + enabled); }
        @Override public void onShowCustomView(WebView webView, View view, WebChromeClient.CustomViewCallback callback) { }
        @Override public boolean onShowFileChooser(ValueCallback<Uri[]> filePathCallback, WebChromeClient.FileChooserParams fileChooserParams) { return false; }
        @Override public void onWebViewLoadFailed(int errorCode, String description, String failingUrl) { calls.add("failed " + errorCode); }
        @Override public void onWebViewLoaded(boolean success) { calls.add("loaded " + success); }
        @Override public WebResourceResponse shouldInterceptRequest(WebView webView, String url) { return null; }
        /**
         * Local pages load inside the view without reaching the listener.
         */
        @Override public boolean skipOverrideUrlLoading(View view, String url) { return url.startsWith("http://localhost"); }
    }

    /**
     * mraid.js messages through RichieAndroidJSI reach the listener on the main thread, storage
     * calls are answered from the key-value store, and links go to the listener first.
     */
    @Test
    public void bridgeMessagesReachTheListenerAndStorageIsAnswered() {
        Application application = RuntimeEnvironment.getApplication();
        MraidWebViewWrapper wrapper = new MraidWebViewWrapper(application, new KeyValueStore(application, "global"),
                new URLDownloadQueue("mraid", application));
        RecordingListener listener = new RecordingListener();
        wrapper.setListener(listener);
        // Takes the object the wrapper registered under that JavaScript name from the shadow web
        // view, so the test can call it as page script would.
        WebViewJavascriptInterface bridge = (WebViewJavascriptInterface) shadowOf(wrapper.getWebView()).getJavascriptInterface("RichieAndroidJSI");

        bridge.postMessage("event", "richie.triggerAnalyticsEvent", "{\"payload\":{\"name\":\"open\",\"params\":{}}}");
        bridge.postMessage("mraid", "setSwipingEnabled", "{\"enabled\":false}");
        bridge.postMessage("mraid", "setConsent", "{\"consent\":{\"keys\":[\"richie\"]}}");
        bridge.postMessage("storage", "set", "{\"key\":\"seen\",\"value\":\"3\"}");
        bridge.postMessage("storage", "get", "{\"key\":\"seen\",\"callbackId\":\"7\"}");
        bridge.postMessage("mraid", "close", "{}");
        // Nothing is delivered synchronously: the bridge posts to the main thread, which
        // Robolectric holds until it is idled.
        assertTrue(listener.calls.isEmpty());
        shadowOf(Looper.getMainLooper()).idle();

        // Storage messages produce no listener calls; the four calls that remain keep their
        // posting order.
        assertEquals(List.of(
                "event richie.triggerAnalyticsEvent {\"payload\":{\"name\":\"open\",\"params\":{}}}",
                "swiping false",
                "consent {\"consent\":{\"keys\":[\"richie\"]}}",
                "close"), listener.calls);
        // The get reply is evaluated as a callback carrying the request's callbackId and the
        // stored value.
        assertEquals("window.richie && richie._callback(\"7\", \"3\");", shadowOf(wrapper.getWebView()).getLastEvaluatedJavascript());
        // A new store instance with the same name reads the value, so the set outlived the
        // wrapper's own store object.
        assertEquals("3", new KeyValueStore(application, "global").get("seen"));

        listener.calls.clear();
        android.webkit.WebViewClient client = shadowOf(wrapper.getWebView()).getWebViewClient();
        // A skipped URL returns false, letting the view load it, and the listener is never asked.
        assertFalse(client.shouldOverrideUrlLoading(wrapper.getWebView(), "http://localhost:8080/page.html"));
        assertTrue(client.shouldOverrideUrlLoading(wrapper.getWebView(), "richie://close-view"));
        // A web link the listener declines is cancelled in the view and handed to onLinkClicked.
        assertTrue(client.shouldOverrideUrlLoading(wrapper.getWebView(), "https://example.com/"));
        client.onPageFinished(wrapper.getWebView(), "http://localhost:8080/page.html");
        // The expected log shows that the skip check runs before interception, since the local URL
        // never reached contentInterceptedByClient.
        assertEquals(List.of("intercept richie://close-view", "intercept https://example.com/", "link https://example.com/", "loaded true"),
                listener.calls);
    }
}
