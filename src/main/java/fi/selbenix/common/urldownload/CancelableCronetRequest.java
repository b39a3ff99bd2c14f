/*
 * Wraps a Cronet UrlRequest so it can be cancelled through the common Cancelable interface, and
 * remembers that cancel was called.
 */
package fi.selbenix.common.urldownload;

import fi.selbenix.common.interfaces.Cancelable;

import kotlin.jvm.internal.Intrinsics;

import org.chromium.net.UrlRequest;

public final class CancelableCronetRequest implements Cancelable {
    private boolean isCanceled;
    private final UrlRequest request;

    public CancelableCronetRequest(UrlRequest request) {
        Intrinsics.checkNotNullParameter(request, "request");
        this.request = request;
    }

    @Override // fi.selbenix.common.interfaces.Cancelable
    public void cancel() {
        // The flag is set before the request is cancelled and is never cleared, so isCanceled
        // stays true after the first cancel.
        this.isCanceled = true;
        this.request.cancel();
    }

    @Override // fi.selbenix.common.interfaces.Cancelable
    public boolean isCanceled() {
        return this.isCanceled;
    }
}
