/*
 * Builds one in-memory download for the token URL, queues it as prioritized, and on completion
 * parses the token and reports it to the registered listener. The mFetching flag, guarded by the
 * instance lock, makes overlapping fetchUserToken calls share a single request.
 */
package fi.selbenix.ads;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import fi.selbenix.ads.interfaces.AppdataNetworking;
import fi.selbenix.ads.interfaces.IAnalyticsUserTokenDownloader;
import fi.selbenix.common.Log;
import fi.selbenix.common.urldownload.URLDownload;

import java.net.URL;

import org.json.JSONObject;

/**
 * Asks the appdata server for a new user token: GET on the token URL, answered with
 * {"token": "..."}. One request at a time; calls during a request wait for its outcome.
 */
final class AnalyticsUserTokenDownloader implements IAnalyticsUserTokenDownloader {
    private final AppdataNetworking mNetworking;
    private final URL mTokenUrl;
    /**
     * Holds one listener; setting another replaces it, and whichever is set at completion gets the
     * outcome.
     */
    private TokenListener mListener;
    private boolean mFetching;

    AnalyticsUserTokenDownloader(@NonNull AppdataNetworking networking, @NonNull URL tokenUrl) {
        mNetworking = networking;
        mTokenUrl = tokenUrl;
    }

    @Override
    public void setTokenListener(TokenListener listener) {
        mListener = listener;
    }

    @Override
    public synchronized void fetchUserToken() {
        // A call while a request is open returns at once; its caller learns the outcome through
        // the shared listener.
        if (mFetching) {
            return;
        }
        mFetching = true;
        URLDownload download = mNetworking.downloadToMemory(mTokenUrl);
        download.setListener(new URLDownload.Listener() {
            @Override
            public void onCompletion(@NonNull URLDownload finished, boolean success, @Nullable Exception exception) {
                String token = null;
                String body = finished.getResponseAsUTF8String();
                // A token is read only from a completed 2xx answer with a body; anything else is a
                // failure.
                if (success && finished.getHttpStatusCode() / 100 == 2 && body != null) {
                    try {
                        // A missing "token" gives "" and so counts as a failure, as does {"token":
                        // ""}.
                        token = new JSONObject(body).optString("token", "");
                    } catch (Exception e) {
                        Log.error("Malformed user token answer: " + e);
                    }
                }
                synchronized (AnalyticsUserTokenDownloader.this) {
                    // Cleared before the listener runs, so a listener that fetches again after a
                    // failure starts a new request.
                    mFetching = false;
                }
                TokenListener listener = mListener;
                // Without a listener the outcome is dropped.
                if (listener == null) {
                    return;
                }
                if (token != null && !token.isEmpty()) {
                    listener.onReceivedToken(token);
                } else {
                    listener.onFailedTokenDownload();
                }
            }
        });
        mNetworking.queueDownload(download, true);
    }
}
