/*
 * Callers fill in the request settings before queueing, and the queue reads them to build the
 * request. The package-private methods then write status, headers and body as they arrive, and
 * complete hands the outcome to the listener on the chosen thread. Response fields are volatile
 * and the body buffer is locked on itself, so progress can be read from another thread while the
 * network thread writes. Header names are compared ignoring case everywhere, through findKey.
 */
package fi.selbenix.common.urldownload;

import fi.selbenix.common.Log;
import fi.selbenix.common.UiThreadExecutor;
import fi.selbenix.common.interfaces.Cancelable;

import java.io.ByteArrayOutputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * One HTTP request whose response body is kept in memory. It is set up here (method, headers,
 * body, timeout, listener), run by a URLDownloadQueue, and read afterwards (status code, headers,
 * body). The listener hears once how it ended: succeeded is true when a response arrived, whatever
 * its status code; a canceled download ends with succeeded false.
 */
public class URLDownload implements Cancelable {

    public enum RequestMethod {
        GET,
        POST,
        PUT,
        DELETE;

        /**
         * The method with the given name, in any case, e.g. "post". Throws for an unknown name.
         */
        public static RequestMethod fromString(String name) {
            // Locale.ROOT keeps the upper-casing independent of the device locale; e.g. " delete "
            // is trimmed and becomes DELETE.
            return valueOf(name.trim().toUpperCase(Locale.ROOT));
        }
    }

    public abstract static class Listener {
        public abstract void onCompletion(URLDownload download, boolean succeeded, Exception error);
    }

    /**
     * The URL, or null (with a warning) when the string is not one.
     */
    public static URL getUrlFromString(String urlString) {
        try {
            return new URL(urlString);
        } catch (MalformedURLException e) {
            Log.warn("Invalid URL: " + urlString, e);
            return null;
        }
    }

    private final URL url;
    private final Boolean dispatchListenerToMainThread;
    /**
     * Insertion-ordered, so headers go out in the order first set; findKey keeps at most one entry
     * per name whatever its case.
     */
    private final Map<String, String> requestHeaders = new LinkedHashMap<>();
    private RequestMethod requestMethod = RequestMethod.GET;
    private String contentType;
    private byte[] bytesToUpload;
    /**
     * The queue hands this to its timeout handler, which treats 0 or less as no timeout.
     */
    private int readTimeout = 30000;
    private boolean canTryResume = true;
    private volatile Listener listener;

    private volatile boolean canceled;
    /**
     * The request of the current run, or null when none runs; complete clears it.
     */
    private volatile Cancelable runningRequest;
    private volatile int httpStatusCode;
    /**
     * Empty until onResponseStarted replaces it with the response's whole map, so the header
     * getters work before any response and return null.
     */
    private volatile Map<String, List<String>> responseHeaders = Collections.emptyMap();
    /**
     * Locked on itself, not on this, so reading progress never waits behind the request-header
     * methods.
     */
    private final ByteArrayOutputStream body = new ByteArrayOutputStream();

    public URLDownload(URL url) {
        this(url, Boolean.TRUE);
    }

    /**
     * @param dispatchListenerToMainThread TRUE: the listener runs on the main thread; FALSE or
     *                                     null: on the network thread that ended the download.
     */
    public URLDownload(URL url, Boolean dispatchListenerToMainThread) {
        this.url = url;
        this.dispatchListenerToMainThread = dispatchListenerToMainThread;
    }

    public URL getUrl() {
        return url;
    }

    /**
     * A null value removes the header.
     */
    public synchronized void setRequestHeader(String name, String value) {
        // Removes an entry whose name differs only in case, e.g. setting "accept" after "Accept"
        // leaves one entry, under "accept".
        String existing = findKey(requestHeaders, name);
        if (existing != null) {
            requestHeaders.remove(existing);
        }
        if (value != null) {
            requestHeaders.put(name, value);
        }
    }

    public synchronized String getRequestHeader(String name) {
        String key = findKey(requestHeaders, name);
        return key != null ? requestHeaders.get(key) : null;
    }

    public synchronized Map<String, String> getRequestHeaders() {
        // A copy, so header changes made after the queue reads it don't reach a request being
        // built.
        return new LinkedHashMap<>(requestHeaders);
    }

    /**
     * Sends "Authorization: Bearer token"; null removes the header.
     */
    public void setBearerToken(String token) {
        setRequestHeader("Authorization", token != null ? "Bearer " + token : null);
    }

    public RequestMethod getRequestMethod() {
        return requestMethod;
    }

    public void setRequestMethod(RequestMethod requestMethod) {
        this.requestMethod = requestMethod;
    }

    public String getContentType() {
        return contentType;
    }

    public void setContentType(String contentType) {
        this.contentType = contentType;
    }

    public byte[] getBytesToUpload() {
        return bytesToUpload;
    }

    public void setBytesToUpload(byte[] bytesToUpload) {
        this.bytesToUpload = bytesToUpload;
    }

    /**
     * Milliseconds without progress after which the download is given up.
     */
    public int getReadTimeout() {
        return readTimeout;
    }

    public void setReadTimeout(int readTimeout) {
        this.readTimeout = readTimeout;
    }

    /**
     * Whether a body that broke off may be continued with a Range request instead of starting
     * over.
     */
    public boolean getCanTryResume() {
        return canTryResume;
    }

    public void setCanTryResume(boolean canTryResume) {
        this.canTryResume = canTryResume;
    }

    public Listener getListener() {
        return listener;
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public int getHttpStatusCode() {
        return httpStatusCode;
    }

    public String getEtag() {
        return getResponseHeader("ETag");
    }

    /**
     * The first value of the response header, in any case of its name; null when absent.
     */
    public String getResponseHeader(String name) {
        // Read once so the key lookup and get use the same map even if a new response replaces it
        // meanwhile.
        Map<String, List<String>> headers = responseHeaders;
        String key = findKey(headers, name);
        List<String> values = key != null ? headers.get(key) : null;
        return values != null && !values.isEmpty() ? values.get(0) : null;
    }

    /**
     * All response headers, each name with its values.
     */
    public Map<String, List<String>> getResponseHeaders() {
        return responseHeaders;
    }

    /**
     * The body's length as the response announced it (Content-Length); -1 when it did not.
     */
    public long getExpectedTotalContentLength() {
        String length = getResponseHeader("Content-Length");
        try {
            // A value that isn't a long, e.g. "abc" or one beyond Long.MAX_VALUE, lands in the
            // catch and also gives -1.
            return length != null ? Long.parseLong(length.trim()) : -1;
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    /**
     * How many bytes of the body arrived.
     */
    public long getReceivedResponseLength() {
        synchronized (body) {
            return body.size();
        }
    }

    public byte[] getDownloadedBytes() {
        synchronized (body) {
            return body.toByteArray();
        }
    }

    /**
     * The body as UTF-8 text; null when no body arrived.
     */
    public String getResponseAsUTF8String() {
        byte[] bytes = getDownloadedBytes();
        return bytes.length > 0 ? new String(bytes, StandardCharsets.UTF_8) : null;
    }

    @Override
    public void cancel() {
        // The flag is written before runningRequest is read, and setRunningRequest writes the
        // request before reading the flag, so whichever of the two runs second cancels the
        // request.
        canceled = true;
        Cancelable request = runningRequest;
        if (request != null) {
            request.cancel();
        }
    }

    @Override
    public boolean isCanceled() {
        return canceled;
    }

    // The queue's side: it reports the response here while the request runs.

    void setRunningRequest(Cancelable request) {
        runningRequest = request;
        if (canceled && request != null) {
            request.cancel();
        }
    }

    int getDownloadedByteCount() {
        synchronized (body) {
            return body.size();
        }
    }

    void onResponseStarted(int statusCode, Map<String, List<String>> headers, boolean keepBody) {
        httpStatusCode = statusCode;
        responseHeaders = headers;
        // keepBody is true only for a resumed request answered with 206, so its bytes append to
        // those already held; any other response starts the body over.
        if (!keepBody) {
            synchronized (body) {
                body.reset();
            }
        }
    }

    void appendBytes(byte[] bytes, int offset, int length) {
        synchronized (body) {
            body.write(bytes, offset, length);
        }
    }

    void complete(final boolean succeeded, final Exception error) {
        // Cleared first, so a cancel after completion no longer reaches the ended request.
        runningRequest = null;
        // Read once so the listener checked for null is the one called, even if setListener runs
        // meanwhile.
        final Listener listener = this.listener;
        if (listener == null) {
            return;
        }
        if (Boolean.TRUE.equals(dispatchListenerToMainThread)) {
            // Posted, so on this path the network thread returns before the listener runs.
            UiThreadExecutor.INSTANCE.execute(() -> listener.onCompletion(this, succeeded, error));
        } else {
            listener.onCompletion(this, succeeded, error);
        }
    }

    /**
     * Linear scan; returns the stored spelling so callers can remove or get that exact key.
     */
    private static String findKey(Map<String, ?> map, String name) {
        for (String key : map.keySet()) {
            if (key != null && key.equalsIgnoreCase(name)) {
                return key;
            }
        }
        return null;
    }
}
