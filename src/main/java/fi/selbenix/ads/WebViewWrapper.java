/*
 * Builds and configures a WebView, either a NestedScrollWebView or a plain WebView, and relays its
 * events to caller-supplied interfaces. Both variants are subclassed so touch events reach a
 * GestureDetector while a double-tap listener is set. The constructor enables JavaScript and file
 * access, turns off zoom, applies dark-mode settings when the app is in dark mode, and installs an
 * empty chrome client. configureWebViewClients then replaces that chrome client and routes page,
 * resource, console and custom-view callbacks to one WebViewClient. Console messages are first
 * reformatted with a shortened source name. dispose drops the double-tap listener and stops
 * loading.
 */
package fi.selbenix.ads;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.text.TextUtils;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.ConsoleMessage;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.webkit.WebSettingsCompat;
import androidx.webkit.WebViewFeature;

import fi.selbenix.common.utils.DarkModeKt;

public class WebViewWrapper
{
    public WebViewWrapper(final @NonNull Context context, final @Nullable String basePath)
    {
        // Defaults to the plain, non-nested WebView.
        this(context, basePath, false);
    }

    @SuppressLint("SetJavaScriptEnabled")
    public WebViewWrapper(final @NonNull  Context context,
                          final @Nullable String  basePath,
                          final boolean useNestedWebView)
    {
        mBasePath = basePath;
        // One listener serves either variant; it reads mDoubleTapListener at tap time, so a
        // listener set later takes effect without rebuilding the view.
        final GestureDetector.OnGestureListener gestureListener = new DoubleTapGestureListener();
        if (useNestedWebView) {
            mWebView = new NestedScrollWebView(context) {
                private GestureDetector mGestureDetector = new GestureDetector(context, gestureListener);
                @Override
                @SuppressLint("ClickableViewAccessibility")
                public boolean onTouchEvent(MotionEvent event)
                {
                    // The detector is fed only while a listener is set, and super is always
                    // called, so scrolling and clicks behave the same whatever the detector
                    // returns.
                    if (mDoubleTapListener != null)
                        mGestureDetector.onTouchEvent(event);
                    return super.onTouchEvent(event);
                }
            };
        } else {
            mWebView = new WebView(context)
            {
                private GestureDetector mGestureDetector = new GestureDetector(context, gestureListener);

                @Override
                @SuppressLint("ClickableViewAccessibility")
                public boolean onTouchEvent(MotionEvent event)
                {
                    if (mDoubleTapListener != null)
                        mGestureDetector.onTouchEvent(event);
                    return super.onTouchEvent(event);
                }
            };
        }
        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.getSettings().setSupportZoom(false);
        mWebView.getSettings().setAllowFileAccess(true);

        mWebView.setFocusable(true);
        mWebView.setFocusableInTouchMode(true);
        mWebView.setHorizontalScrollBarEnabled(false);

        configureDarkModeSupport(context);
        // Placeholder chrome client; configureWebViewClients installs the one that actually
        // forwards callbacks.
        configureWebChromeClient();
    }

    @SuppressLint({"AddJavascriptInterface", "JavascriptInterface"})
    public void addJavascriptInterface(final @NonNull Object targetObject, final @NonNull String name)
    {
        mWebView.addJavascriptInterface(targetObject, name);
    }

    @SuppressLint("AddJavascriptInterface")
    public void configureJavascriptInterface(final @NonNull JavascriptInterface javascriptInterface)
    {
        // Page scripts reach this object as the global "RichieAndroidJSI"; each message is passed
        // on unchanged as three strings.
        mWebView.addJavascriptInterface(new WebViewJavascriptInterface()
        {
            @Override
            public void messageReceived(String messageType, String messageName, String messageJson)
            {
                javascriptInterface.messageReceived(messageType, messageName, messageJson);
            }
        }, "RichieAndroidJSI");
    }

    public void configureWebViewClients(final @NonNull WebViewClient webViewClient)
    {
        // Each override forwards to the caller's client; onPageStarted drops the favicon argument.
        mWebView.setWebViewClient(new android.webkit.WebViewClient()
        {
            @Override
            public void onPageCommitVisible(WebView view, String url)
            {
                webViewClient.onPageCommitVisible(view, url);
            }

            @Override
            public void onPageFinished(WebView view, String url)
            {
                webViewClient.onPageFinished(view, url);
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon)
            {
                webViewClient.onPageStarted(view, url);
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl)
            {
                webViewClient.onReceivedError(view, errorCode, description, failingUrl);
            }

            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, String url)
            {
                // A null URL gets null without consulting the client, which lets the WebView load
                // the resource itself and keeps null out of the client.
                if (url == null)
                    return null;

                return webViewClient.shouldInterceptRequest(view, url);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url)
            {
                return webViewClient.shouldOverrideUrlLoading(view, url);
            }
        });

        // Replaces the empty chrome client installed by the constructor.
        mWebView.setWebChromeClient(new WebChromeClient()
        {
            @Override
            public boolean onConsoleMessage(ConsoleMessage consoleMessage)
            {
                postConsoleMessage(mWebView, consoleMessage.message(), consoleMessage.lineNumber(), consoleMessage.sourceId(), webViewClient);
                // Returning true marks the message as handled, so the WebView does not log it on
                // its own.
                return true;
            }

            @Override
            public void onHideCustomView()
            {
                // Passes the wrapped mWebView rather than any view from the callback.
                webViewClient.onHideCustomView(mWebView);
            }

            @Override
            public void onProgressChanged(WebView view, int newProgress)
            {
                webViewClient.onProgressChanged(view, newProgress);
            }

            @Override
            public void onShowCustomView(View view, CustomViewCallback callback)
            {
                webViewClient.onShowCustomView(mWebView, view, callback);
            }

            @Override
            public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams)
            {
                // The WebView argument is dropped; the client receives only the callback and the
                // chooser parameters.
                return webViewClient.onShowFileChooser(filePathCallback, fileChooserParams);
            }
        });
    }

    public WebView getView()
    {
        return mWebView;
    }

    public void setDoubleTapListener(DoubleTapListener listener) {
        mDoubleTapListener = listener;
    }

    //************************************************************
    // WebView
    //************************************************************

    public void dispose()
    {
        // Cleared first so the gesture detector stops being fed and onDoubleTap returns false from
        // then on.
        mDoubleTapListener = null;
        mWebView.stopLoading();
    }

    public void evaluateJavascript(@NonNull final String js)
    {
        // Runs the script as a javascript: URL, which gives no result back; the overload below
        // returns one through the callback.
        mWebView.loadUrl("javascript:" + js);
    }

    public void evaluateJavascript(@NonNull final String js, final @Nullable ValueCallback<String> callback)
    {
        mWebView.evaluateJavascript(js, callback);
    }

    public void loadUrl(final @NonNull String url)
    {
        mWebView.loadUrl(url);
    }

    public void refresh()
    {
        mWebView.reload();
    }

    private void configureDarkModeSupport(final @NonNull Context context)
    {
        // All three dark-mode settings apply only while the app itself is in dark mode.
        if (!DarkModeKt.isDarkModeEnabled(context)) {
            return;
        }

        // Each feature is checked separately because a given WebView may support any subset of
        // them.
        if (WebViewFeature.isFeatureSupported(WebViewFeature.FORCE_DARK)) {
            WebSettingsCompat.setForceDark(mWebView.getSettings(),
                    WebSettingsCompat.FORCE_DARK_ON);
        }

        if (WebViewFeature.isFeatureSupported(WebViewFeature.FORCE_DARK_STRATEGY)) {
            // Only pages that supply their own dark theme are darkened, rather than colours being
            // inverted by the WebView.
            WebSettingsCompat.setForceDarkStrategy(mWebView.getSettings(),
                    WebSettingsCompat.DARK_STRATEGY_WEB_THEME_DARKENING_ONLY);
        }

        if (WebViewFeature.isFeatureSupported(WebViewFeature.ALGORITHMIC_DARKENING)) {
            WebSettingsCompat.setAlgorithmicDarkeningAllowed(mWebView.getSettings(), true);
        }
    }

    private void configureWebChromeClient()
    {
        mWebView.setWebChromeClient(new WebChromeClient()
        {
        });
    }

    private void postConsoleMessage(final @Nullable View     view,
                                    final @NonNull  String   message,
                                    final          int      line,
                                    final          String   sourceId,
                                    final @NonNull  WebViewClient webViewClient)
    {
        // Falls back to "UNKNOWN" when the source is null or empty; otherwise the full source
        // stays in place unless the split below succeeds.
        String cleanSourceId = !TextUtils.isEmpty(sourceId) ? sourceId : "UNKNOWN";
        if (!TextUtils.isEmpty(sourceId))
        {
            //noinspection CatchMayIgnoreException
            try
            {
                String[] splitSourceId;
                if (mBasePath != null)
                {
                    splitSourceId = sourceId.split(mBasePath + "/");
                }
                else
                {
                    splitSourceId = sourceId.split("/");
                }
                // A source of only slashes splits into an empty array, making this index -1. The
                // exception is swallowed and the full source is kept.
                cleanSourceId = splitSourceId[splitSourceId.length - 1];
            }
            catch (Exception e)
            {}
        }
        // Produces text such as "[main.js:12] message".
        webViewClient.onConsoleMessage(view, "[" + cleanSourceId + ":" + line + "] " + message);
    }

    /**
     * Prefix removed from console source names; null means only the last path segment is kept.
     */
    private final        String        mBasePath;
    private final        WebView       mWebView;
    /**
     * Read by both the touch override and DoubleTapGestureListener; null turns double-tap handling
     * off.
     */
    private @Nullable DoubleTapListener mDoubleTapListener;

    /**
     * Receives messages that page scripts send through the "RichieAndroidJSI" object.
     */
    public interface JavascriptInterface
    {
        void messageReceived(String messageType, String messageName, String messageJson);
    }

    /**
     * Callbacks relayed from the WebView's page and chrome clients once configureWebViewClients
     * has been called.
     */
    public interface WebViewClient
    {
        void onConsoleMessage(View view, String message);
        void onHideCustomView(WebView webView);
        void onPageCommitVisible(WebView webView, String url);
        void onPageFinished(View view, String url);
        void onPageStarted(View view, String url);
        void onProgressChanged(View view, int newProgress);
        void onReceivedError(View view, int errorCode, String description, String failingUrl);
        void onShowCustomView(WebView webView, View view, WebChromeClient.CustomViewCallback callback);
        boolean onShowFileChooser(ValueCallback<Uri[]> filePathCallback, WebChromeClient.FileChooserParams fileChooserParams);
        WebResourceResponse shouldInterceptRequest(WebView view, String url);
        boolean shouldOverrideUrlLoading(View view, String url);
    }

    public class DoubleTapGestureListener extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onDoubleTap(MotionEvent e) {
            if (mDoubleTapListener != null) {
                mDoubleTapListener.onDoubleTap(e);
                // Returning true consumes the double tap; without a listener it is left unhandled.
                return true;
            }

            return false;
        }
    }

}
