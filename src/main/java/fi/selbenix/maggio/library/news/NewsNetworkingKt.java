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
    /**
     * Copies input to output in 8192-byte chunks until end of stream. Both streams are flushed or
     * closed in finally, output first. Checked failures are rethrown without being declared.
     */
    static final void download(InputStream inputStream, OutputStream outputStream) {
        try {
            byte[] bArr = new byte[8192];
            try {
                while (true) {
                    int read = inputStream.read(bArr);
                    if (read == -1) {
                        return;
                    }
                    outputStream.write(bArr, 0, read);
                }
            } catch (Exception e) {
                throw e;
            } finally {
                outputStream.flush();
                outputStream.close();
                inputStream.close();
            }
        } catch (Throwable th) {
            throw sneakyThrow(th);
        }
    }

    /**
     * Turns a JSON string into plain maps, lists and primitives. A top-level value that isn't an
     * object is logged and gives an empty map. Malformed JSON throws JSONException.
     */
    static final Map<String, Object> parseArticleFields(String str) throws JSONException {
        JSONObject jSONObject;
        Object nextValue = new JSONTokener(str).nextValue();
        if (nextValue instanceof JSONObject) {
            jSONObject = (JSONObject) nextValue;
        } else {
            jSONObject = null;
        }
        if (jSONObject == null) {
            Log.error("Failed to parse article value");
            return java.util.Collections.emptyMap();
        }
        return parseArticleObject(jSONObject);
    }

    /**
     * Keys whose value is JSON null are left out. The map keeps the order in which keys() returned
     * them.
     */
    private static final Map<String, Object> parseArticleObject(JSONObject jSONObject) throws JSONException {
        LinkedHashMap<String, Object> linkedHashMap = new LinkedHashMap<>();
        Iterator<String> keys = jSONObject.keys();
        Intrinsics.checkNotNull(keys);
        while (keys.hasNext()) {
            String next = keys.next();
            Object obj2 = jSONObject.get(next);
            Intrinsics.checkNotNull(obj2);
            Object parseArticleValue = parseArticleValue(obj2);
            if (parseArticleValue != null) {
                Intrinsics.checkNotNull(next);
                linkedHashMap.put(next, parseArticleValue);
            }
        }
        return linkedHashMap;
    }

    private static final Object parseArticleValue(Object obj) throws JSONException {
        // JSONObject.NULL becomes Java null, so callers never see the sentinel.
        if (Intrinsics.areEqual(obj, JSONObject.NULL)) {
            return null;
        }
        if (obj instanceof JSONObject) {
            return parseArticleObject((JSONObject) obj);
        }
        if (obj instanceof JSONArray) {
            return parseArticleArray((JSONArray) obj);
        }
        return obj;
    }

    /**
     * Unlike object values, array entries keep nulls so indices stay aligned: [1, null] becomes
     * [1, null].
     */
    private static final List<Object> parseArticleArray(JSONArray jSONArray) throws JSONException {
        ArrayList<Object> arrayList = new ArrayList<>();
        int length = jSONArray.length();
        for (int i = 0; i < length; i++) {
            Object obj = jSONArray.get(i);
            Intrinsics.checkNotNull(obj);
            arrayList.add(parseArticleValue(obj));
        }
        return arrayList;
    }

    // Rethrows a checked exception without declaring it
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
