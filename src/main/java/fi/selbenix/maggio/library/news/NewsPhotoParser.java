package fi.selbenix.maggio.library.news;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;

import fi.selbenix.maggio.library.news.model.NewsPhoto;

import java.lang.reflect.Type;

import kotlin.jvm.internal.Intrinsics;

/**
 * Builds a NewsPhoto where only remote_url is required. Missing or non-string text fields become
 * null.
 */
public final class NewsPhotoParser implements JsonDeserializer<NewsPhoto> {
    @Override
    public NewsPhoto deserialize(JsonElement jsonElement, Type type, JsonDeserializationContext context)
            throws JsonParseException {
        try {
            Intrinsics.checkNotNullParameter(jsonElement, "json");
            Intrinsics.checkNotNullParameter(type, "typeOfT");
            Intrinsics.checkNotNullParameter(context, "ctx");
            JsonObject asJsonObject = jsonElement.getAsJsonObject();
            Intrinsics.checkNotNull(asJsonObject);
            String parseString = NewsPhotoParserKt.parseString("remote_url", asJsonObject);
            String parseString2 = NewsPhotoParserKt.parseString("caption", asJsonObject);
            String parseString3 = NewsPhotoParserKt.parseString("local_name", asJsonObject);
            String parseString4 = NewsPhotoParserKt.parseString("publisher_remote_url", asJsonObject);
            JsonElement jsonElement2 = asJsonObject.get("required_by_html");
            // required_by_html defaults to true when absent. scale_to_device_dimensions defaults
            // to false.
            boolean requiredByHtml = jsonElement2 != null ? jsonElement2.getAsBoolean() : true;
            JsonElement jsonElement3 = asJsonObject.get("analytics_data");
            // analytics_data is kept as raw JSON text: {"a":1} becomes the string {"a":1}.
            String jsonElement4 = jsonElement3 != null ? jsonElement3.toString() : null;
            JsonElement jsonElement5 = asJsonObject.get("scale_to_device_dimensions");
            boolean asBoolean = jsonElement5 != null ? jsonElement5.getAsBoolean() : false;
            if (parseString != null) {
                return new NewsPhoto(parseString, parseString2, parseString3, parseString4, requiredByHtml, jsonElement4, asBoolean);
            }
            // This exception, and any other failure such as non-object input, leaves the catch
            // unchanged rather than wrapped in JsonParseException.
            throw new Exception("Invalid NewsArticle dict");
        } catch (Throwable th) {
            throw sneakyThrow(th);
        }
    }

    // Rethrows a checked exception without declaring it
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
