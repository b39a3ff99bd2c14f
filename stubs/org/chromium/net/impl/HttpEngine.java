/*
 * Stand-in Cronet engine (see JavaCronetProvider): the engine. URL requests run on its own
 * threads over HttpURLConnection; openConnection hands out the platform's connection.
 */
package org.chromium.net.impl;

import org.chromium.net.BidirectionalStream;
import org.chromium.net.ExperimentalBidirectionalStream;
import org.chromium.net.ExperimentalCronetEngine;
import org.chromium.net.ExperimentalUrlRequest;
import org.chromium.net.UrlRequest;

import java.io.IOException;
import java.net.Proxy;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandlerFactory;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

final class HttpEngine extends ExperimentalCronetEngine {
    static final String VERSION = "113.5672.61";

    private final String userAgent;
    private final ExecutorService network = Executors.newCachedThreadPool(runnable -> {
        Thread thread = new Thread(runnable, "cronet-stand-in");
        thread.setDaemon(true);
        return thread;
    });

    HttpEngine(String userAgent) {
        this.userAgent = userAgent;
    }

    @Override
    public String getVersionString() {
        return "Cronet/" + VERSION + "@stand-in";
    }

    @Override
    public void shutdown() {
        network.shutdown();
    }

    /**
     * Does nothing and writes no file here, whereas Cronet's own engine records its net log to
     * fileName.
     */
    @Override
    public void startNetLogToFile(String fileName, boolean logAll) {
    }

    @Override
    public void stopNetLog() {
    }

    @Override
    public byte[] getGlobalMetricsDeltas() {
        return new byte[0];
    }

    @Override
    public URLConnection openConnection(URL url) throws IOException {
        // Gives the platform's connection with User-Agent set, where Cronet's engine gives one
        // that runs over its own stack.
        return withUserAgent(url.openConnection());
    }

    @Override
    public URLConnection openConnection(URL url, Proxy proxy) throws IOException {
        return withUserAgent(url.openConnection(proxy));
    }

    @Override
    public URLStreamHandlerFactory createURLStreamHandlerFactory() {
        // null handlers: the platform's own handle every protocol
        return protocol -> null;
    }

    @Override
    public ExperimentalUrlRequest.Builder newUrlRequestBuilder(String url, UrlRequest.Callback callback, Executor executor) {
        return new HttpUrlRequest.Builder(url, callback, executor, network, userAgent);
    }

    @Override
    public ExperimentalBidirectionalStream.Builder newBidirectionalStreamBuilder(String url, BidirectionalStream.Callback callback, Executor executor) {
        throw new UnsupportedOperationException("Bidirectional streams need the native Cronet engine");
    }

    private URLConnection withUserAgent(URLConnection connection) {
        connection.setRequestProperty("User-Agent", userAgent);
        return connection;
    }
}
