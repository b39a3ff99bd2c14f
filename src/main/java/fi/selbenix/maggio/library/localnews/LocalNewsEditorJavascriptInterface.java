/*
 * Receives messages posted by JavaScript in a WebView and turns a save request for local feed ids
 * into a listener call on the main thread. postMessage parses the JSON, checks that its name is
 * save_local_feed_id_list, copies payload.feed_id_list into a String array and posts it through a
 * main-looper Handler. Other names are logged as warnings, and malformed JSON is logged as an
 * error.
 */
package fi.selbenix.maggio.library.localnews;

import android.os.Handler;
import android.os.Looper;
import android.webkit.JavascriptInterface;

import fi.selbenix.common.Log;

import kotlin.jvm.internal.Intrinsics;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class LocalNewsEditorJavascriptInterface {
    private final Listener listener;
    private final Handler handler;

    public interface Listener {
        void onSaveIdList(String[] ids);
    }

    public LocalNewsEditorJavascriptInterface(Listener listener) {
        Intrinsics.checkNotNullParameter(listener, "listener");
        this.listener = listener;
        // Bound to the main looper because WebView invokes JavascriptInterface methods on its own
        // background thread, not the UI thread.
        this.handler = new Handler(Looper.getMainLooper());
    }

    @JavascriptInterface
    public final void postMessage(final String json) {
        Intrinsics.checkNotNullParameter(json, "json");
        try {
            JSONObject jsonObject = new JSONObject(json);
            if (Intrinsics.areEqual(jsonObject.get("name"), "save_local_feed_id_list")) {
                // A missing payload or feed_id_list, like a missing name, throws JSONException and
                // ends in the catch below. For example,
                // {"name":"save_local_feed_id_list","payload":{"feed_id_list":["a","b"]}} gives
                // ids ["a","b"].
                JSONArray jsonIds = jsonObject.getJSONObject("payload").getJSONArray("feed_id_list");
                final String[] ids = new String[jsonIds.length()];
                for (int i = 0; i < ids.length; i++) {
                    String id = jsonIds.getString(i);
                    Intrinsics.checkNotNullExpressionValue(id, "getString(...)");
                    ids[i] = id;
                }
                // Deliver the ids to the listener on the main thread
                handler.post(new Runnable() {
                    @Override
                    public final void run() {
                        LocalNewsEditorJavascriptInterface.notifySaveIdList(LocalNewsEditorJavascriptInterface.this,
                                ids);
                    }
                });
            } else {
                Log.warn("Cannot handle JSON: " + json);
            }
        } catch (JSONException e) {
            Log.error(e);
        }
    }

    private static void notifySaveIdList(LocalNewsEditorJavascriptInterface owner, String[] ids) {
        Intrinsics.checkNotNullParameter(owner, "owner");
        Intrinsics.checkNotNullParameter(ids, "ids");
        owner.listener.onSaveIdList(ids);
    }
}
