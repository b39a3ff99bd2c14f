/*
 * Networking helpers for news. download copies one stream into another. parseArticleFields turns
 * article JSON text into nested Java maps, lists and plain values.
 */
package fi.selbenix.maggio.library.news;

import fi.selbenix.common.Log;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kotlin.jvm.internal.Intrinsics;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public final class NewsNetworkingKt {
    static final void download(InputStream inputStream, OutputStream outputStream) {
        try {
            // The copy runs in 8192-byte chunks until read returns -1, which marks the end of the
            // input.
            byte[] buffer = new byte[8192];
            try {
                while (true) {
                    int bytesRead = inputStream.read(buffer);
                    if (bytesRead == -1) {
                        return;
                    }
                    outputStream.write(buffer, 0, bytesRead);
                }
            } catch (Exception e) {
                throw e;
            } finally {
                // Both streams are flushed and closed on success and on failure, the output first.
                // An exception thrown here replaces any earlier one.
                outputStream.flush();
                outputStream.close();
                inputStream.close();
            }
        } catch (Throwable th) {
            // Any throwable, checked or not, leaves the method unchanged.
            throw sneakyThrow(th);
        }
    }

    static final Map<String, Object> parseArticleFields(String json) throws JSONException {
        JSONObject object;
        // Only the first JSON value is read. A top-level array or primitive logs an error and
        // returns an empty map, while malformed text throws JSONException.
        Object nextValue = new JSONTokener(json).nextValue();
        if (nextValue instanceof JSONObject) {
            object = (JSONObject) nextValue;
        } else {
            object = null;
        }
        if (object == null) {
            Log.error("Failed to parse article value");
            return java.util.Collections.emptyMap();
        }
        return parseArticleObject(object);
    }

    private static final Map<String, Object> parseArticleObject(JSONObject object) throws JSONException {
        // LinkedHashMap keeps the keys in the order keys() returned them.
        LinkedHashMap<String, Object> fields = new LinkedHashMap<>();
        Iterator<String> keys = object.keys();
        Intrinsics.checkNotNull(keys);
        while (keys.hasNext()) {
            String key = keys.next();
            Object rawValue = object.get(key);
            Intrinsics.checkNotNull(rawValue);
            Object value = parseArticleValue(rawValue);
            // Keys whose value is JSON null are left out, so {"a":null,"b":1} becomes {b=1}.
            if (value != null) {
                Intrinsics.checkNotNull(key);
                fields.put(key, value);
            }
        }
        return fields;
    }

    private static final Object parseArticleValue(Object value) throws JSONException {
        if (Intrinsics.areEqual(value, JSONObject.NULL)) {
            // Inside arrays, null stays in place as an element, so [1,null] becomes [1, null].
            return null;
        }
        if (value instanceof JSONObject) {
            return parseArticleObject((JSONObject) value);
        }
        if (value instanceof JSONArray) {
            return parseArticleArray((JSONArray) value);
        }
        // Strings, numbers and booleans pass through as org.json returned them.
        return value;
    }

    private static final List<Object> parseArticleArray(JSONArray array) throws JSONException {
        ArrayList<Object> values = new ArrayList<>();
        int length = array.length();
        for (int i = 0; i < length; i++) {
            Object rawValue = array.get(i);
            Intrinsics.checkNotNull(rawValue);
            values.add(parseArticleValue(rawValue));
        }
        return values;
    }

    // Rethrows a checked exception without declaring it
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The method never returns normally. The RuntimeException return type only lets callers
        // write throw sneakyThrow(th).
        throw (T) thrown;
    }
}
