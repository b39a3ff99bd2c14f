/*
 * Tests UniversalLinkParser, which runs a JavaScript parse(url) function and maps the object it
 * returns to a UniversalLinkParserResult subtype by result_type. PARSER_JS has a branch for each
 * case: article, edition with an optional page, section by id, section by URL with query params, a
 * result missing its id, a thrown error and a null return. Each test gets a new parser, which is
 * invalidated after it.
 */
package fi.selbenix.maggio.library.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Map;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class UniversalLinkParserTest {
    /** A parser script of the shape the app config's universal_link_parser_js holds. */
    static final String PARSER_JS = String.join("\n",
            "function parse(url) {",
            "  var m = /^https:\\/\\/news\\.example\\/([a-z]+)\\/([^?#]*)(?:\\?(.*))?$/.exec(url);",
            "  if (!m) return { result_type: 'none' };",
            "  var parts = m[2].split('/');",
            "  if (m[1] === 'article') return { result_type: 'article', id: parts[0] };",
            "  if (m[1] === 'edition') {",
            "    var r = { result_type: 'edition', id: parts[0] };",
            "    if (parts.length > 1) r.page_number = parseInt(parts[1], 10);",
            "    return r;",
            "  }",
            "  if (m[1] === 'section') return { result_type: 'section_front', id: parts[0] };",
            "  if (m[1] === 'topic') {",
            "    var params = {};",
            "    (m[3] || '').split('&').forEach(function (kv) {",
            "      if (kv) { var p = kv.split('='); params[p[0]] = isNaN(p[1]) ? p[1] : Number(p[1]); }",
            "    });",
            "    return { result_type: 'section_front', url: { path: 'topic/' + m[2], params: params } };",
            "  }",
            "  if (m[1] === 'broken') return { result_type: 'article' };",
            "  if (m[1] === 'throws') throw new Error('no');",
            "  return null;",
            "}");

    /**
     * JUnit builds a new test object for each test method, so every test has its own parser.
     */
    private final UniversalLinkParser parser = new UniversalLinkParser(PARSER_JS);

    @After
    public void close() {
        parser.invalidate();
    }

    @Test
    public void articleEditionAndSectionLinksAreRecognised() {
        UniversalLinkParserResult article = parser.parse("https://news.example/article/a-1");
        assertEquals("a-1", ((UniversalLinkParserResult.Article) article).getId());

        UniversalLinkParserResult edition = parser.parse("https://news.example/edition/0e9a4f1c-2b7d-4c1e-9f00-5a8b6c7d8e9f/12");
        assertEquals("0e9a4f1c-2b7d-4c1e-9f00-5a8b6c7d8e9f", ((UniversalLinkParserResult.Edition) edition).getId());
        // page_number comes from parseInt, so the path segment '12' becomes the integer 12.
        assertEquals(12, ((UniversalLinkParserResult.Edition) edition).getPage());

        UniversalLinkParserResult section = parser.parse("https://news.example/section/sports");
        assertEquals("sports", ((UniversalLinkParserResult.SectionFront) section).getTabId());
    }

    @Test
    public void sectionUrlCarriesPathAndParams() {
        UniversalLinkParserResult result = parser.parse("https://news.example/topic/local?city=Oulu&page=2");
        UniversalLinkParserResult.SectionFrontUrl url = (UniversalLinkParserResult.SectionFrontUrl) result;
        assertEquals("topic/local", url.getPath());
        Map<String, Object> params = url.getParams();
        assertEquals("Oulu", params.get("city"));
        // JavaScript numbers reach Java as Double, so page=2 is 2.0 in the map, and urlWithBase
        // writes it back as page=2.0 after the base and the path topic/local.
        assertEquals(2.0, params.get("page"));
        assertEquals("https://base.example/topic/local?city=Oulu&page=2.0", url.urlWithBase("https://base.example/"));
    }

    @Test
    public void editionWithoutPageOpensAtFirstPage() {
        UniversalLinkParserResult edition = parser.parse("https://news.example/edition/0e9a4f1c-2b7d-4c1e-9f00-5a8b6c7d8e9f");
        // The script sets no page_number here, and the result still reports page 1.
        assertEquals(1, ((UniversalLinkParserResult.Edition) edition).getPage());
    }

    @Test
    public void otherLinksMissingFieldsNullAndScriptErrorsAreNone() {
        // assertSame checks identity with the None singleton. A host mismatch, an article without
        // an id, an unknown kind returning null and a thrown error all yield it.
        assertSame(UniversalLinkParserResult.None.INSTANCE, parser.parse("https://elsewhere.example/article/1"));
        assertSame(UniversalLinkParserResult.None.INSTANCE, parser.parse("https://news.example/broken/1"));
        assertSame(UniversalLinkParserResult.None.INSTANCE, parser.parse("https://news.example/unknown/1"));
        assertSame(UniversalLinkParserResult.None.INSTANCE, parser.parse("https://news.example/throws/1"));
        // a quote in the link cannot break out of the script's string literal
        assertTrue(parser.parse("https://news.example/article/x\");throw 1;//") instanceof UniversalLinkParserResult.Article);
    }
}
