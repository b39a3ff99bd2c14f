/*
 * Declares a token fetch whose outcome arrives only through the listener, so the listener must be
 * set before fetchUserToken for the result to be seen.
 */
package fi.selbenix.ads.interfaces;

/**
 * Gets the user token that analytics events are sent with. The outcome of each fetch goes to the
 * token listener.
 */
public interface IAnalyticsUserTokenDownloader {
    void setTokenListener(TokenListener listener);

    void fetchUserToken();

    interface TokenListener {
        void onReceivedToken(String token);

        void onFailedTokenDownload();
    }
}
