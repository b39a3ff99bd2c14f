/*
 * Runs a JavaScript link-parsing script inside an embedded Duktape engine and turns its JSON
 * output into a UniversalLinkParserResult. The constructor stores the script text and creates a
 * single engine. Each parse call appends a call to the script's parse function on the quoted URI,
 * wrapped in JSON.stringify, and evaluates the whole text. A result_type of "article", "edition"
 * or "section_front" with its required keys maps to the matching result, and anything else maps to
 * None. parse turns every exception into None, and invalidate closes the engine that later
 * evaluations would use.
 */
package fi.selbenix.maggio.library.util;

import com.google.gson.Gson;
import com.squareup.duktape.Duktape;

import fi.selbenix.common.Log;

import java.util.HashMap;
import java.util.Map;

import kotlin.jvm.internal.Intrinsics;
import java.util.Collections;

import org.json.JSONException;
import org.json.JSONObject;

public final class UniversalLinkParser {
    /**
     * One engine per parser, reused by every tryParse until invalidate closes it.
     */
    private final Duktape jsEngine;
    private final String universalLinkParserJs;

    public UniversalLinkParser(String universalLinkParserJs) {
        Intrinsics.checkNotNullParameter(universalLinkParserJs, "universalLinkParserJs");
        
        this.universalLinkParserJs = universalLinkParserJs;
        Duktape duktape = Duktape.create();
        Intrinsics.checkNotNullExpressionValue(duktape, "create(...)");
        this.jsEngine = duktape;
    }

    /**
     * The script must define a global parse(uri) function. Because the full script text is
     * evaluated on every call, its top-level code runs again each time. Any evaluation result that
     * is not a String yields None.
     */
    private final UniversalLinkParserResult tryParse(String uri) throws JSONException {
        // The URI is passed as a properly escaped JS string literal
        Object result = jsEngine.evaluate(universalLinkParserJs + " \n JSON.stringify(parse(" + JSONObject.quote(uri) + "));");
        String json = null;
        if (result instanceof String) {
            json = (String) result;
        }
        if (json == null) {
            return UniversalLinkParserResult.None.INSTANCE;
        }

        // Blank text, "null" or "undefined" yields None before any JSON parsing. Malformed JSON
        // throws JSONException, which parse catches.
        if (!json.trim().isEmpty() && !Intrinsics.areEqual(json, "null") && !Intrinsics.areEqual(json, "undefined")) {
            JSONObject resultObject = new JSONObject(json);
            String resultType = resultObject.optString("result_type");
            if (Intrinsics.areEqual(resultType, "none")) {
                return UniversalLinkParserResult.None.INSTANCE;
            }
            if (resultType != null) {
                // The integer comparisons only pre-filter. Each branch still confirms the exact
                // string with equals and checks that the required keys exist, so a known type that
                // lacks them falls through to None.
                int hashCode = resultType.hashCode();
                if (hashCode != -1887963714) {
                    if (hashCode != -1321516977) {
                        if (hashCode == -732377866 && resultType.equals("article") && resultObject.has("id")) {
                            String articleId = resultObject.getString("id");
                            Intrinsics.checkNotNull(articleId);
                            return new UniversalLinkParserResult.Article(articleId);
                        }
                    } else if (resultType.equals("section_front")) {
                        // An "id" takes precedence over a "url" object, and with neither key the
                        // result is None.
                        if (resultObject.has("id")) {
                            String sectionId = resultObject.getString("id");
                            Intrinsics.checkNotNull(sectionId);
                            return new UniversalLinkParserResult.SectionFront(sectionId);
                        } else if (resultObject.has("url")) {
                            JSONObject urlObject = resultObject.getJSONObject("url");
                            String path = urlObject.optString("path");
                            Gson gson = new Gson();
                            JSONObject params = urlObject.optJSONObject("params");
                            // The json variable is reused for the params text, and absent params
                            // become "{}", which gives an empty map. For example, url
                            // {"path":"/news","params":{"p":2}} yields SectionFrontUrl("/news",
                            // {p=2.0}), because Gson reads untyped JSON numbers as Double.
                            if (params == null || (json = params.toString()) == null) {
                                json = "{}";
                            }

                            Object parsedParams = gson.fromJson(json, HashMap.class);
                            Map map = parsedParams instanceof Map ? (Map) parsedParams : null;
                            if (map == null) {
                                map = Collections.emptyMap();
                            }

                            // optString returns "" when "path" is missing, so path is never null
                            // here.
                            Intrinsics.checkNotNull(path);
                            return new UniversalLinkParserResult.SectionFrontUrl(path, map);
                        }
                    }
                } else if (resultType.equals("edition") && resultObject.has("id")) {
                    String editionId = resultObject.optString("id");
                    // page_number defaults to 1 when it is absent or not numeric. For example,
                    // {"result_type":"edition","id":"e7"} yields Edition("e7", 1).
                    int pageNumber = resultObject.optInt("page_number", 1);
                    Intrinsics.checkNotNull(editionId);
                    return new UniversalLinkParserResult.Edition(editionId, pageNumber);
                }
            }
            return UniversalLinkParserResult.None.INSTANCE;
        }
        return UniversalLinkParserResult.None.INSTANCE;
    }

    public final void invalidate() {
        jsEngine.close();
    }

    /**
     * Exceptions from evaluation or JSON handling are logged at debug level and become None. Apart
     * from the null-parameter check, callers never see an exception.
     */
    public final UniversalLinkParserResult parse(String url) {
        Intrinsics.checkNotNullParameter(url, "url");
        UniversalLinkParserResult universalLinkParserResult;
        try {
            universalLinkParserResult = tryParse(url);
        } catch (Exception e) {
            Log.debug("Error evaluating js " + e);
            universalLinkParserResult = UniversalLinkParserResult.None.INSTANCE;
        }

        return universalLinkParserResult;
    }

    public final String getUniversalLinkParserJs() {
        return universalLinkParserJs;
    }

}
