/*
 * Stand-in Cronet engine (see JavaCronetProvider): one URL request over HttpURLConnection, with
 * Cronet's callback order: onRedirectReceived (then followRedirect), onResponseStarted, then one
 * onReadCompleted per read() until onSucceeded; onFailed or onCanceled end it instead. The
 * connection work runs on the engine's threads, the callbacks on the caller's executor.
 */
package org.chromium.net.impl;

import org.chromium.net.CronetException;
import org.chromium.net.ExperimentalUrlRequest;
import org.chromium.net.UploadDataProvider;
import org.chromium.net.UploadDataSink;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.ByteBuffer;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executor;

final class HttpUrlRequest extends ExperimentalUrlRequest {

    static final class Builder extends ExperimentalUrlRequest.Builder {
        private final String url;
        private final Callback callback;
        private final Executor callbackExecutor;
        private final Executor network;
        private final List<Map.Entry<String, String>> headers = new ArrayList<>();
        private String method;
        private UploadDataProvider uploadDataProvider;
        private Executor uploadExecutor;

        Builder(String url, Callback callback, Executor callbackExecutor, Executor network, String userAgent) {
            this.url = url;
            this.callback = callback;
            this.callbackExecutor = callbackExecutor;
            this.network = network;
            headers.add(new AbstractMap.SimpleEntry<>("User-Agent", userAgent));
        }

        @Override
        public Builder setHttpMethod(String method) {
            this.method = method;
            return this;
        }

        @Override
        public Builder addHeader(String header, String value) {
            if (header.equalsIgnoreCase("User-Agent")) {
                headers.removeIf(entry -> entry.getKey().equalsIgnoreCase(header));
            }
            headers.add(new AbstractMap.SimpleEntry<>(header, value));
            return this;
        }

        @Override
        public Builder disableCache() {
            return this;
        }

        @Override
        public Builder setPriority(int priority) {
            return this;
        }

        @Override
        public Builder setUploadDataProvider(UploadDataProvider provider, Executor executor) {
            this.uploadDataProvider = provider;
            this.uploadExecutor = executor;
            return this;
        }

        /**
         * Ignored: Cronet without this throws InlineExecutionProhibitedException when a callback
         * would run inline on its network thread; no such check is made here.
         */
        @Override
        public Builder allowDirectExecutor() {
            return this;
        }

        @Override
        public HttpUrlRequest build() {
            String httpMethod = method != null ? method : (uploadDataProvider != null ? "POST" : "GET");
            return new HttpUrlRequest(this, httpMethod);
        }
    }

    private static final int STARTED = 1, DONE = 2;

    private final Callback callback;
    private final Executor callbackExecutor;
    private final Executor network;
    private final List<Map.Entry<String, String>> headers;
    private final UploadDataProvider uploadDataProvider;
    private final Executor uploadExecutor;
    private final List<String> urlChain = new ArrayList<>();
    private String method;
    private int state;
    private boolean canceled;
    private HttpURLConnection connection;
    private InputStream body;
    private HttpResponseInfo responseInfo;
    private long receivedBytes;

    private HttpUrlRequest(Builder builder, String method) {
        this.callback = builder.callback;
        this.callbackExecutor = builder.callbackExecutor;
        this.network = builder.network;
        this.headers = new ArrayList<>(builder.headers);
        this.uploadDataProvider = builder.uploadDataProvider;
        this.uploadExecutor = builder.uploadExecutor;
        this.method = method;
        urlChain.add(builder.url);
    }

    @Override
    public synchronized void start() {
        if (state != 0) {
            throw new IllegalStateException("Request is already started.");
        }
        state = STARTED;
        network.execute(this::connect);
    }

    /**
     * Unlike Cronet, which throws IllegalStateException when no redirect is pending, this
     * reconnects to the last URL in the chain whenever called.
     */
    @Override
    public void followRedirect() {
        network.execute(this::connect);
    }

    /**
     * Cronet rejects a buffer that is full or not direct with IllegalArgumentException; here a
     * full buffer reads as end of body and ends the request with onSucceeded.
     */
    @Override
    public void read(ByteBuffer buffer) {
        network.execute(() -> readInto(buffer));
    }

    @Override
    public void cancel() {
        HttpURLConnection open;
        synchronized (this) {
            if (state == DONE || canceled) {
                return;
            }
            canceled = true;
            open = connection;
        }
        if (open != null) {
            open.disconnect();
        }
        if (finish()) {
            HttpResponseInfo info = responseInfo;
            callbackExecutor.execute(() -> callback.onCanceled(this, info));
        }
    }

    @Override
    public synchronized boolean isDone() {
        return state == DONE;
    }

    @Override
    public void getStatus(StatusListener listener) {
        int status;
        synchronized (this) {
            status = state == STARTED ? (body != null ? Status.READING_RESPONSE : Status.WAITING_FOR_RESPONSE)
                    : Status.INVALID;
        }
        callbackExecutor.execute(() -> listener.onStatus(status));
    }

    private void connect() {
        if (isCanceled()) {
            return;
        }
        String url = urlChain.get(urlChain.size() - 1);
        try {
            HttpURLConnection open = (HttpURLConnection) new URL(url).openConnection();
            synchronized (this) {
                connection = open;
            }
            open.setInstanceFollowRedirects(false);
            open.setRequestMethod(method);
            for (Map.Entry<String, String> header : headers) {
                open.addRequestProperty(header.getKey(), header.getValue());
            }
            // Cronet requires a Content-Type header with upload data and throws otherwise; no
            // header is checked here, and the whole upload is read into memory before it is sent
            // with a fixed length.
            if (uploadDataProvider != null && !method.equals("GET")) {
                byte[] upload = readUpload();
                open.setDoOutput(true);
                open.setFixedLengthStreamingMode(upload.length);
                try (OutputStream out = open.getOutputStream()) {
                    out.write(upload);
                }
            }
            int status = open.getResponseCode();
            HttpResponseInfo info = new HttpResponseInfo(urlChain, status, open.getResponseMessage(), headersOf(open), receivedBytes);
            responseInfo = info;
            String location = open.getHeaderField("Location");
            if (status >= 300 && status < 400 && location != null) {
                String next = new URL(new URL(url), location).toString();
                open.disconnect();
                // Only 303 switches to GET here; Chromium's redirect rules also turn a POST into
                // GET on 301 and 302.
                if (status == 303) {
                    method = "GET";
                }
                urlChain.add(next);
                post(() -> callback.onRedirectReceived(this, info, next));
                return;
            }
            InputStream stream = status >= 400 ? open.getErrorStream() : open.getInputStream();
            synchronized (this) {
                body = stream;
            }
            post(() -> callback.onResponseStarted(this, info));
        } catch (IOException e) {
            fail(e);
        }
    }

    private void readInto(ByteBuffer buffer) {
        if (isCanceled()) {
            return;
        }
        try {
            InputStream stream = body;
            byte[] chunk = new byte[buffer.remaining()];
            int count = stream != null && chunk.length > 0 ? stream.read(chunk) : -1;
            if (count == -1) {
                if (stream != null) {
                    stream.close();
                }
                if (finish()) {
                    HttpResponseInfo info = responseInfo;
                    callbackExecutor.execute(() -> callback.onSucceeded(this, info));
                }
                return;
            }
            buffer.put(chunk, 0, count);
            // Only body bytes count here, while Cronet's count also takes in headers and the data
            // of redirects.
            receivedBytes += count;
            responseInfo.setReceivedByteCount(receivedBytes);
            HttpResponseInfo info = responseInfo;
            post(() -> callback.onReadCompleted(this, info, buffer));
        } catch (IOException e) {
            fail(e);
        }
    }

    /**
     * The whole upload, read from the provider on its executor.
     */
    private byte[] readUpload() throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ByteBuffer buffer = ByteBuffer.allocate(16 * 1024);
        while (true) {
            CountDownLatch done = new CountDownLatch(1);
            boolean[] finalChunk = new boolean[1];
            Exception[] error = new Exception[1];
            UploadDataSink sink = new UploadDataSink() {
                @Override
                public void onReadSucceeded(boolean last) {
                    finalChunk[0] = last;
                    done.countDown();
                }

                @Override
                public void onReadError(Exception exception) {
                    error[0] = exception;
                    done.countDown();
                }

                @Override
                public void onRewindSucceeded() {
                    done.countDown();
                }

                @Override
                public void onRewindError(Exception exception) {
                    error[0] = exception;
                    done.countDown();
                }
            };
            buffer.clear();
            uploadExecutor.execute(() -> {
                try {
                    uploadDataProvider.read(sink, buffer);
                } catch (Exception e) {
                    sink.onReadError(e);
                }
            });
            try {
                done.await();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                throw new IOException(e);
            }
            if (error[0] != null) {
                throw new IOException("Upload data could not be read", error[0]);
            }
            buffer.flip();
            out.write(buffer.array(), 0, buffer.limit());
            long length = uploadDataProvider.getLength();
            if (finalChunk[0] || (length >= 0 && out.size() >= length)) {
                break;
            }
        }
        uploadDataProvider.close();
        return out.toByteArray();
    }

    /**
     * Runs a callback on the caller's executor; an exception thrown from it fails the request.
     */
    private void post(CallbackCall call) {
        // Cronet reports a callback's exception to onFailed as a CallbackException; here fail
        // wraps it in HttpNetworkException instead.
        callbackExecutor.execute(() -> {
            if (isCanceled()) {
                return;
            }
            try {
                call.run();
            } catch (Exception e) {
                fail(e);
            }
        });
    }

    private void fail(Exception e) {
        HttpURLConnection open;
        synchronized (this) {
            open = connection;
        }
        if (open != null) {
            open.disconnect();
        }
        if (finish()) {
            HttpResponseInfo info = responseInfo;
            CronetException error = new HttpNetworkException(e);
            callbackExecutor.execute(() -> callback.onFailed(this, info, error));
        }
    }

    /**
     * True for the one call that ends the request.
     */
    private synchronized boolean finish() {
        if (state == DONE) {
            return false;
        }
        state = DONE;
        return true;
    }

    private synchronized boolean isCanceled() {
        return canceled;
    }

    private static Map<String, List<String>> headersOf(HttpURLConnection connection) {
        Map<String, List<String>> headers = new LinkedHashMap<>();
        for (Map.Entry<String, List<String>> entry : connection.getHeaderFields().entrySet()) {
            if (entry.getKey() != null) {
                headers.put(entry.getKey(), entry.getValue());
            }
        }
        return headers;
    }

    private interface CallbackCall {
        void run() throws Exception;
    }
}
