/*
 * Answers each fetch at once, on the calling thread, with the fixed token given at construction.
 */
package fi.selbenix.ads;

import androidx.annotation.NonNull;

import fi.selbenix.ads.interfaces.IAnalyticsUserTokenDownloader;

/**
 * A token known on the device (such as an app set or install identifier) handed out without a
 * request.
 */
public final class LocalUserTokenProvider implements IAnalyticsUserTokenDownloader {
    private final String mToken;
    private TokenListener mListener;

    public LocalUserTokenProvider(@NonNull String token) {
        mToken = token;
    }

    @Override
    public void setTokenListener(TokenListener listener) {
        mListener = listener;
    }

    @Override
    public void fetchUserToken() {
        // Without a listener the fetch does nothing; each call delivers the same token again.
        if (mListener != null) {
            mListener.onReceivedToken(mToken);
        }
    }
}
