/*
 * A Gson deserializer that turns a JSON array into news items, passing each element through the
 * deserializer registered for NewsItem.
 */
package fi.selbenix.maggio.library.news;

import com.google.gson.JsonArray;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;

import fi.selbenix.common.Log;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import kotlin.jvm.internal.Intrinsics;

public final class NewsItemTypeArrayDeserializer implements JsonDeserializer<List<? extends NewsItem>> {
    @Override
    public List<NewsItem> deserialize(JsonElement jsonElement, Type type, JsonDeserializationContext context) {
        Intrinsics.checkNotNullParameter(jsonElement, "json");
        Intrinsics.checkNotNullParameter(type, "typeOfT");
        Intrinsics.checkNotNullParameter(context, "context");
        // Input that is not an array throws here, outside the per-item try. An empty array yields
        // an empty list.
        JsonArray asJsonArray = jsonElement.getAsJsonArray();
        ArrayList<NewsItem> arrayList = new ArrayList<>();
        for (JsonElement jsonElement2 : asJsonArray) {
            // Any element that throws or deserializes to null is logged and skipped, so one bad
            // item does not fail the whole list.
            try {
                NewsItem item = (NewsItem) context.deserialize(jsonElement2, NewsItem.class);
                Intrinsics.checkNotNull(item);
                arrayList.add(item);
            } catch (Exception e) {
                Log.error("Skipping invalid news item " + jsonElement2 + " - " + e);
            }
        }
        return arrayList;
    }
}
