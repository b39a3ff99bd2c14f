/*
 * Checks, under Robolectric, that a WebViewWrapper registers a JavaScript bridge named
 * RichieAndroidJSI on its view, and that a call on that bridge reaches the callback given to
 * configureJavascriptInterface. The wrapper is built first and the callback installed. The bridge
 * is then fetched from the shadow WebView and invoked directly, as page script would call it.
 */
package fi.selbenix.ads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.webkit.JavascriptInterface;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class WebViewWrapperTest {

    /** A page script's RichieAndroidJSI.postMessage reaches the wrapper's interface unchanged. */
    @Test
    public void pageMessagesThroughRichieAndroidJsiReachTheInterface() throws Exception {
        WebViewWrapper wrapper = new WebViewWrapper(RuntimeEnvironment.getApplication(), null, true);
        List<String> received = new ArrayList<>();
        // The callback joins type, name and json with slashes, so the single call with mraid,
        // close and {} records exactly mraid/close/{}.
        wrapper.configureJavascriptInterface((type, name, json) -> received.add(type + "/" + name + "/" + json));

        Object bridge = shadowOf(wrapper.getView()).getJavascriptInterface("RichieAndroidJSI");
        assertNotNull(bridge);
        // The WebView exposes only methods annotated on the bridge object's own class.
        assertTrue(bridge.getClass().getMethod("postMessage", String.class, String.class, String.class)
                .isAnnotationPresent(JavascriptInterface.class));
        ((WebViewJavascriptInterface) bridge).postMessage("mraid", "close", "{}");

        assertEquals(List.of("mraid/close/{}"), received);
        assertTrue(wrapper.getView() instanceof NestedScrollWebView);
    }
}
