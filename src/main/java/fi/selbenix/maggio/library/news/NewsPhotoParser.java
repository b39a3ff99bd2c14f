/*
 * A Gson deserializer that builds a NewsPhoto from a JSON object. Text fields go through
 * parseString, which gives null for a missing or non-string value, and only remote_url is
 * mandatory. required_by_html defaults to true and scale_to_device_dimensions to false when
 * absent. analytics_data is kept as raw JSON text. Every failure, including a missing remote_url,
 * is rethrown unchanged through sneakyThrow.
 */
package fi.selbenix.maggio.library.news;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;

import fi.selbenix.maggio.library.news.model.NewsPhoto;

import java.lang.reflect.Type;

import kotlin.jvm.internal.Intrinsics;

public final class NewsPhotoParser implements JsonDeserializer<NewsPhoto> {
    @Override
    public NewsPhoto deserialize(JsonElement jsonElement, Type type, JsonDeserializationContext context)
            throws JsonParseException {
        try {
            Intrinsics.checkNotNullParameter(jsonElement, "json");
            Intrinsics.checkNotNullParameter(type, "typeOfT");
            Intrinsics.checkNotNullParameter(context, "ctx");
            // Input that is not an object makes getAsJsonObject throw, and the catch below
            // rethrows that.
            JsonObject json = jsonElement.getAsJsonObject();
            Intrinsics.checkNotNull(json);
            String remoteUrl = NewsPhotoParserKt.parseString("remote_url", json);
            String caption = NewsPhotoParserKt.parseString("caption", json);
            String localName = NewsPhotoParserKt.parseString("local_name", json);
            String publisherRemoteUrl = NewsPhotoParserKt.parseString("publisher_remote_url", json);
            JsonElement requiredByHtmlJson = json.get("required_by_html");
            // A present value, including an explicit JSON null, must be accepted by getAsBoolean;
            // if it is not, the exception propagates.
            boolean requiredByHtml = requiredByHtmlJson != null ? requiredByHtmlJson.getAsBoolean() : true;
            JsonElement analyticsJson = json.get("analytics_data");
            // toString gives the JSON text, so {"k":1} stays {"k":1} and a string value keeps its
            // quotes.
            String analyticsData = analyticsJson != null ? analyticsJson.toString() : null;
            JsonElement scaleJson = json.get("scale_to_device_dimensions");
            boolean scaleToDeviceDimensions = scaleJson != null ? scaleJson.getAsBoolean() : false;
            if (remoteUrl != null) {
                return new NewsPhoto(remoteUrl, caption, localName, publisherRemoteUrl, requiredByHtml, analyticsData, scaleToDeviceDimensions);
            }
            // This checked Exception is not a JsonParseException, yet sneakyThrow lets it leave
            // deserialize as it is.
            throw new Exception("Invalid NewsArticle dict");
        } catch (Throwable th) {
            throw sneakyThrow(th);
        }
    }

    // Rethrows a checked exception without declaring it
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // This never returns; the return type only allows the throw expression above.
        throw (T) thrown;
    }
}
