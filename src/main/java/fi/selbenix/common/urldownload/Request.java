package fi.selbenix.common.urldownload;

import kotlin.LazyKt__LazyKt;

import org.chromium.net.UrlRequest;

public final class Request {
    private final URLDownload download;
    private final UrlRequest request;
    private final CronetRequestTimeoutHandler timeoutHandler;

    public Request(URLDownload download, UrlRequest request, CronetRequestTimeoutHandler timeoutHandler) {
        LazyKt__LazyKt.checkNotNullParameter(download, "download");
        LazyKt__LazyKt.checkNotNullParameter(request, "request");
        LazyKt__LazyKt.checkNotNullParameter(timeoutHandler, "timeoutHandler");
        this.download = download;
        this.request = request;
        this.timeoutHandler = timeoutHandler;
    }

    /**
     * A download cancelled before start never starts its request. Timeouts are enabled only after
     * start, so they cover the running request.
     */
    public final void start() {
        if (this.download.isCanceled()) {
            return;
        }
        this.request.start();
        this.timeoutHandler.enableTimeouts(this.request);
    }
}
