/*
 * Turns a JSON array into a list of NewsAsset objects and skips JSON null entries with a logged
 * warning, so [asset, null, asset] gives a two-item list.
 */
package fi.selbenix.maggio.library.news;

import com.google.gson.Gson;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;

import fi.selbenix.common.Log;
import fi.selbenix.maggio.library.news.model.NewsAsset;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import kotlin.jvm.internal.Intrinsics;

public final class NewsAssetListDeserializer implements JsonDeserializer<List<? extends NewsAsset>> {
    private final Gson gson = new Gson();

    private static final String nullElementWarning() {
        return "Null elements in news asset list";
    }

    @Override // com.google.gson.JsonDeserializer
    public List<NewsAsset> deserialize(JsonElement jsonElement, Type type, JsonDeserializationContext jsonDeserializationContext) {
        // A null element gives a null list rather than an empty one, and an element that is not an
        // array makes getAsJsonArray throw.
        if (jsonElement == null) {
            return null;
        }
        ArrayList arrayList = new ArrayList();
        for (JsonElement jsonElement2 : jsonElement.getAsJsonArray()) {
            if (jsonElement2 instanceof JsonNull) {
                Log.warn(NewsAssetListDeserializer::nullElementWarning);
            } else {
                // Each entry is parsed by this class's own default Gson, not the passed context,
                // so adapters registered on the Gson that invoked this deserializer are not
                // applied to NewsAsset fields.
                Object fromJson = this.gson.fromJson(jsonElement2, NewsAsset.class);
                Intrinsics.checkNotNullExpressionValue(fromJson, "fromJson(...)");
                arrayList.add((NewsAsset) fromJson);
            }
        }
        return arrayList;
    }
}
