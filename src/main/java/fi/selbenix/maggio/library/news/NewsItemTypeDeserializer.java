/*
 * Picks the NewsItem class for a JSON object from its layout style. A style of "ad" becomes a
 * NewsBannerAd, and any other style becomes a NewsArticle that must have a parseable uuid and a
 * non-blank publisher id. Input that is not an object, or has neither "list_layout_style" nor
 * "layout", throws IllegalStateException, which the array deserializer catches to skip the
 * element.
 */
package fi.selbenix.maggio.library.news;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import fi.selbenix.maggio.library.news.banner.NewsBannerAd;

import java.lang.reflect.Type;

import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

public final class NewsItemTypeDeserializer implements JsonDeserializer<NewsItem> {
    @Override
    public NewsItem deserialize(JsonElement jsonElement, Type type, JsonDeserializationContext context) {
        Intrinsics.checkNotNullParameter(jsonElement, "json");
        Intrinsics.checkNotNullParameter(type, "typeOfT");
        Intrinsics.checkNotNullParameter(context, "context");
        if (!jsonElement.isJsonObject()) {
            throw new IllegalStateException("Not a json object.");
        } else if (hasLayoutStyle(jsonElement)) {
            JsonObject asJsonObject = jsonElement.getAsJsonObject();
            Intrinsics.checkNotNull(asJsonObject);
            if (Intrinsics.areEqual(layoutStyle(asJsonObject), "ad")) {
                Object deserialize = context.deserialize(jsonElement, NewsBannerAd.class);
                Intrinsics.checkNotNullExpressionValue(deserialize, "deserialize(...)");
                return (NewsItem) deserialize;
            }
            // Every style other than "ad" falls through to the article branch, whatever its value.
            Object deserialize2 = context.deserialize(jsonElement, NewsArticle.class);
            Intrinsics.checkNotNullExpressionValue(deserialize2, "deserialize(...)");
            NewsArticle newsArticle = (NewsArticle) deserialize2;
            try {
                // uuid is called only to validate the id; its result is discarded, and any failure
                // is turned into one message.
                newsArticle.uuid();
            } catch (Exception e2) {
                throw new IllegalStateException("Article without id or invalid id format.");
            }
            // The "empty publisherId" exception is caught by this same try, so a blank id and a
            // failing getPublisherId both surface as "Article without publisherId."
            try {
                if (StringsKt.isBlank(newsArticle.getPublisherId())) {
                    throw new IllegalStateException("Article with empty publisherId.");
                }
                return newsArticle;
            } catch (Exception e) {
                throw new IllegalStateException("Article without publisherId.");
            }
        } else {
            throw new IllegalStateException("Wrong format for NewsItem object, \"list_layout_style\" is mandatory.");
        }
    }

    private final boolean hasLayoutStyle(JsonElement jsonElement) {
        JsonObject asJsonObject = jsonElement.getAsJsonObject();
        return asJsonObject.has("list_layout_style") || asJsonObject.has("layout");
    }

    /**
     * "list_layout_style" wins when both keys are present. For example,
     * {"list_layout_style":"ad","layout":"x"} gives "ad". A value that is not a primitive makes
     * getAsString throw.
     */
    private final String layoutStyle(JsonObject jsonObject) {
        if (jsonObject.has("list_layout_style")) {
            String asString = jsonObject.get("list_layout_style").getAsString();
            Intrinsics.checkNotNullExpressionValue(asString, "getAsString(...)");
            return asString;
        } else if (jsonObject.has("layout")) {
            String asString2 = jsonObject.get("layout").getAsString();
            Intrinsics.checkNotNullExpressionValue(asString2, "getAsString(...)");
            return asString2;
        } else {
            throw new IllegalStateException("does not contain layout style");
        }
    }
}
