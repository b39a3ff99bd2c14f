/*
 * Streams the issues arrays of several JSON files into one JSON object holding a single issues
 * array. Calls must run open, then append for each file, then close. The writer field is null
 * outside that window, and each method checks it. Elements are copied one at a time, so for
 * {"issues":[1,2],"x":3} and {"issues":[{"a":1}]} the output is {"issues":[1,2,{"a":1}]}.
 */
package fi.selbenix.editions.internal.provider;

import com.google.gson.Gson;
import com.google.gson.JsonParser;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;

import fi.selbenix.common.appconfig.GsonProvider;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;

import kotlin.jvm.internal.Intrinsics;
import io.sentry.instrumentation.file.SentryFileInputStream;

public final class FeedConsolidator {
    private final Gson gson = GsonProvider.INSTANCE.getDefaultGson();
    private final OutputStream outputStream;
    private JsonWriter writer;

    public FeedConsolidator(OutputStream outputStream) {
        Intrinsics.checkNotNullParameter(outputStream, "outputStream");
        this.outputStream = outputStream;
    }

    public final void append(File file) throws IOException {
        Intrinsics.checkNotNullParameter(file, "file");
        JsonWriter jsonWriter = this.writer;
        if (jsonWriter == null) {
            throw new IllegalStateException("open() has not been called");
        }
        JsonReader newJsonReader = this.gson.newJsonReader(new InputStreamReader(SentryFileInputStream.Factory.create(new FileInputStream(file), file), "UTF-8"));
        // The file's top level must be a JSON object, or beginObject throws.
        newJsonReader.beginObject();
        while (newJsonReader.hasNext()) {
            // Every issues key is copied, even one a file repeats. Values under other keys are
            // skipped whole.
            if (Intrinsics.areEqual(newJsonReader.nextName(), "issues")) {
                newJsonReader.beginArray();
                while (newJsonReader.hasNext()) {
                    // Each element is parsed into a tree and written back as compact raw JSON
                    // text, so objects, arrays and primitives all pass through.
                    String jsonElement = JsonParser.parseReader(newJsonReader).toString();
                    Intrinsics.checkNotNullExpressionValue(jsonElement, "toString(...)");
                    jsonWriter.jsonValue(jsonElement);
                }
                newJsonReader.endArray();
            } else {
                newJsonReader.skipValue();
            }
        }
        newJsonReader.endObject();
        newJsonReader.close();
    }

    public final void open() throws IOException {
        if (!(this.writer == null)) {
            throw new IllegalStateException("consolidator is already open");
        }
        JsonWriter newJsonWriter = this.gson.newJsonWriter(new OutputStreamWriter(this.outputStream));
        newJsonWriter.setHtmlSafe(true);
        newJsonWriter.beginObject();
        newJsonWriter.name("issues");
        // The array is left open so append can add elements until close ends it.
        newJsonWriter.beginArray();
        this.writer = newJsonWriter;
    }

    public final void close() throws IOException {
        JsonWriter jsonWriter = this.writer;
        if (jsonWriter == null) {
            throw new IllegalStateException("open() has not been called");
        }
        jsonWriter.endArray();
        jsonWriter.endObject();
        // Closing the JsonWriter also closes the wrapped output stream.
        jsonWriter.close();
        this.writer = null;
    }
}
