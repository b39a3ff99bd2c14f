/*
 * Stand-in Cronet engine (see JavaCronetProvider): a failed request, with Cronet's error code
 * for the kind of I/O failure.
 */
package org.chromium.net.impl;

import org.chromium.net.NetworkException;

import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;

final class HttpNetworkException extends NetworkException {
    private final int errorCode;

    HttpNetworkException(Exception cause) {
        super("Request failed: " + cause, cause);
        if (cause instanceof UnknownHostException) {
            errorCode = ERROR_HOSTNAME_NOT_RESOLVED;
        } else if (cause instanceof ConnectException) {
            errorCode = ERROR_CONNECTION_REFUSED;
        } else if (cause instanceof SocketTimeoutException) {
            errorCode = ERROR_TIMED_OUT;
        } else {
            errorCode = ERROR_OTHER;
        }
    }

    @Override
    public int getErrorCode() {
        return errorCode;
    }

    /**
     * Always 0, unlike Cronet's native net error; Cronet's immediatelyRetryable is also true for
     * some codes, like ERROR_TIMED_OUT.
     */
    @Override
    public int getCronetInternalErrorCode() {
        return 0;
    }

    @Override
    public boolean immediatelyRetryable() {
        return false;
    }
}
