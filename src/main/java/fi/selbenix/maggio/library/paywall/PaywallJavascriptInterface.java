/*
 * Receives JSON messages from paywall page script and turns them into Listener calls on the main
 * thread. postMessage parses on the calling thread, which for a JavascriptInterface method is a
 * WebView background thread. It then posts one runnable to a main-looper Handler, so listener
 * methods never run on the caller's thread. Three message names are handled; anything else, or any
 * missing field, is only logged.
 */
package fi.selbenix.maggio.library.paywall;

import android.os.Handler;
import android.os.Looper;
import android.webkit.JavascriptInterface;

import fi.selbenix.common.Log;

import kotlin.jvm.internal.Intrinsics;

import org.json.JSONException;
import org.json.JSONObject;

public final class PaywallJavascriptInterface {
    /**
     * Bound to the main looper in the constructor, so posts land on the UI thread no matter which
     * thread invokes postMessage.
     */
    private final Handler handler;
    private final Listener listener;

    public interface Listener {
        void onRestorePurchases();

        void onSignIn(String email, String userId, String userToken);

        void onStartPurchase(String productIdentifier);
    }

    public PaywallJavascriptInterface(Listener listener) {
        Intrinsics.checkNotNullParameter(listener, "listener");
        this.listener = listener;
        this.handler = new Handler(Looper.getMainLooper());
    }

    /**
     * Runs on the main thread; the non-null checks guard values that getString already produced.
     */
    private static final void handleSignIn(PaywallJavascriptInterface this$0, String email, String userId, String userToken) {
        Intrinsics.checkNotNullParameter(this$0, "this$0");
        Listener listener = this$0.listener;
        Intrinsics.checkNotNull(email);
        Intrinsics.checkNotNull(userId);
        Intrinsics.checkNotNull(userToken);
        listener.onSignIn(email, userId, userToken);
    }

    /**
     * Expected shape is {"name": ..., "payload": ...}; for did_sign_in, payload is an object with
     * email, userID and userToken.
     */
    @JavascriptInterface
    public final void postMessage(final String json) {
        Intrinsics.checkNotNullParameter(json, "json");
        try {
            JSONObject jSONObject = new JSONObject(json);
            // A missing name throws JSONException, which the catch below logs; nothing is posted
            // in that case.
            Object name = jSONObject.get("name");
            if (Intrinsics.areEqual(name, "did_sign_in")) {
                // All three fields are read before anything is posted, so a payload missing any
                // one of them produces no sign-in call at all.
                final String email = jSONObject.getJSONObject("payload").getString("email");
                final String userId = jSONObject.getJSONObject("payload").getString("userID");
                final String userToken = jSONObject.getJSONObject("payload").getString("userToken");
                this.handler.post(new Runnable() {
                    @Override // java.lang.Runnable
                    public final void run() {
                        PaywallJavascriptInterface.handleSignIn(PaywallJavascriptInterface.this, email, userId, userToken);
                    }
                });
                return;
            }
            if (Intrinsics.areEqual(name, "purchase_iap")) {
                // Here payload is a plain string, for example
                // {"name":"purchase_iap","payload":"monthly"} starts a purchase of "monthly".
                final String productIdentifier = jSONObject.getString("payload");
                this.handler.post(new Runnable() {
                    @Override // java.lang.Runnable
                    public final void run() {
                        PaywallJavascriptInterface.handlePurchaseIap(PaywallJavascriptInterface.this, productIdentifier);
                    }
                });
                return;
            }
            if (Intrinsics.areEqual(name, "restore_purchases")) {
                this.handler.post(new Runnable() {
                    @Override // java.lang.Runnable
                    public final void run() {
                        PaywallJavascriptInterface.handleRestorePurchases(PaywallJavascriptInterface.this);
                    }
                });
                return;
            }
            // Unknown names log the whole raw message.
            Log.warn("Cannot handle JSON: ".concat(json));
        } catch (JSONException e) {
            Log.error(e);
        }
    }

    private static final void handlePurchaseIap(PaywallJavascriptInterface this$0, String productIdentifier) {
        Intrinsics.checkNotNullParameter(this$0, "this$0");
        Listener listener = this$0.listener;
        Intrinsics.checkNotNull(productIdentifier);
        listener.onStartPurchase(productIdentifier);
    }

    private static final void handleRestorePurchases(PaywallJavascriptInterface this$0) {
        Intrinsics.checkNotNullParameter(this$0, "this$0");
        this$0.listener.onRestorePurchases();
    }
}
