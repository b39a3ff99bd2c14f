/*
 * An exception that keeps the URL whose download failed, with the underlying failure passed to
 * Exception as the chained cause.
 */
package fi.selbenix.common.rx;

import java.net.URL;

import kotlin.jvm.internal.Intrinsics;

public final class DownloadError extends Exception {
    private final URL url;

    public DownloadError(URL url, Throwable cause) {
        super(cause);
        Intrinsics.checkNotNullParameter(url, "url");
        Intrinsics.checkNotNullParameter(cause, "cause");
        this.url = url;
    }

    public final URL getUrl() {
        return this.url;
    }
}
