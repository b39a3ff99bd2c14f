/*
 * Gson adapter for String fields that hold raw JSON. read turns whatever value comes next, such as
 * {"a":1}, into its compact JSON text. write emits the string as JSON without quoting it.
 */
package fi.selbenix.editions.internal.provider;

import com.google.gson.JsonParser;
import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;

import kotlin.jvm.internal.Intrinsics;

public final class RawJsonAdapter extends TypeAdapter<String> {
    public RawJsonAdapter() {
    }

    @Override
    public String read(JsonReader jsonReader) {
        String jsonElement = JsonParser.parseReader(jsonReader).toString();
        Intrinsics.checkNotNullExpressionValue(jsonElement, "toString(...)");
        return jsonElement;
    }

    @Override
    public void write(JsonWriter jsonWriter, String value) throws IOException {
        if (jsonWriter != null) {
            jsonWriter.jsonValue(value);
        }
    }
}
