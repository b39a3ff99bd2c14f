/*
 * Receives messages that page scripts post and passes each type, name and JSON string unchanged to
 * the subclass.
 */
package fi.selbenix.ads;

import android.webkit.JavascriptInterface;

/**
 * The object that page scripts reach as RichieAndroidJSI:
 * window.RichieAndroidJSI.postMessage(type, name, json). The WebView calls it on its own
 * background thread. The WebView exposes only methods that carry @JavascriptInterface themselves,
 * so the annotated entry point is final and hands on to messageReceived, which subclasses
 * override.
 */
public abstract class WebViewJavascriptInterface {
    /**
     * This runs off the main thread, so an override of messageReceived that touches views must
     * move that work to the main thread itself.
     */
    @JavascriptInterface
    public final void postMessage(String messageType, String messageName, String messageJson) {
        messageReceived(messageType, messageName, messageJson);
    }

    public abstract void messageReceived(String messageType, String messageName, String messageJson);
}
