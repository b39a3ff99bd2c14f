/*
 * Ties a Cronet request to its URLDownload and timeout handler, so that starting the request
 * respects cancellation and arms the timeouts.
 */
package fi.selbenix.common.urldownload;

import kotlin.jvm.internal.Intrinsics;

import org.chromium.net.UrlRequest;

public final class Request {
    private final URLDownload download;
    private final UrlRequest request;
    private final CronetRequestTimeoutHandler timeoutHandler;

    public Request(URLDownload download, UrlRequest request, CronetRequestTimeoutHandler timeoutHandler) {
        Intrinsics.checkNotNullParameter(download, "download");
        Intrinsics.checkNotNullParameter(request, "request");
        Intrinsics.checkNotNullParameter(timeoutHandler, "timeoutHandler");
        this.download = download;
        this.request = request;
        this.timeoutHandler = timeoutHandler;
    }

    public final void start() {
        // A download cancelled before start never starts its request or its timeouts.
        if (this.download.isCanceled()) {
            return;
        }
        this.request.start();
        // Timeouts are enabled only after start, so they track a request that is actually running.
        this.timeoutHandler.enableTimeouts(this.request);
    }
}
