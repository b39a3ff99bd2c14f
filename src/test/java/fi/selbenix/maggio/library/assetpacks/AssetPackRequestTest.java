/*
 * Runs AssetPackRequest against a RecordingServer that answers by request path and through a real
 * Fetch, and waits with pumpUntil for the request's callback. It then checks the pack's files,
 * typeface lookup through AssetPackHolder, and removal of other packs by OldAssetPackCleaner. The
 * server and the assets root are set up fresh for each test. The server's handler reads
 * manifestAvailable on every request, so a test can flip it between two requests to make the
 * manifest answer 404 without a restart.
 */
package fi.selbenix.maggio.library.assetpacks;

import static fi.selbenix.editions.EditionsTestSupportKt.pumpUntil;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.graphics.Typeface;

import fi.selbenix.maggio.library.bookshelflist.RecordingServer;
import fi.selbenix.richiefetch.Fetch;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicReference;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import kotlin.Unit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * The asset pack as AssetPackDownloader joins it: the request downloads the manifest's files into
 * the pack's folder, the holder serves its fonts, the cleaner removes the other packs.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class AssetPackRequestTest {
    /**
     * Served as the font body and compared byte for byte with the downloaded copy; the manifest
     * declares size 6 to match its length.
     */
    private static final byte[] FONT = {0, 1, 0, 0, 0, 4};
    private RecordingServer server;
    private Application app;
    private File root;
    /**
     * True at the start of every test, as JUnit makes a new instance for each one.
     */
    private boolean manifestAvailable = true;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // The same folder is passed to the request and used for the old pack, so the cleaner sees
        // both.
        root = new File(app.getFilesDir(), AssetPackRequest.MAGGIO_ASSETS_DIR);
        server = new RecordingServer(request -> {
            switch (request.path) {
                case "/pack/manifest.json":
                    // The manifest lists three files: a font with a size, an HTML file without
                    // one, and a zip fetched from a different url and marked to unpack.
                    return manifestAvailable
                            ? RecordingServer.Answer.json("{\"files\": [{\"path\": \"fonts/Title.ttf\", \"size\": 6},"
                                    + " {\"path\": \"paywall.html\"}, {\"path\": \"pages.zip\", \"url\": \"/zips/pages.zip\", \"unpack\": true}]}")
                            : new RecordingServer.Answer(404, "text/plain", new byte[0]);
                case "/pack/fonts/Title.ttf":
                    return new RecordingServer.Answer(200, "font/ttf", FONT);
                case "/pack/paywall.html":
                    return new RecordingServer.Answer(200, "text/html", "<p>paywall</p>".getBytes(StandardCharsets.UTF_8));
                case "/zips/pages.zip":
                    return new RecordingServer.Answer(200, "application/zip", zip("sign-in.html", "<p>sign in</p>"));
                default:
                    return new RecordingServer.Answer(404, "text/plain", new byte[0]);
            }
        });
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Builds a one-entry zip in memory; the stream is closed before toByteArray so that the zip's
     * trailing directory has been written.
     */
    private static byte[] zip(String name, String content) throws java.io.IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            zip.putNextEntry(new ZipEntry(name));
            zip.write(content.getBytes(StandardCharsets.UTF_8));
        }
        return bytes.toByteArray();
    }

    /** Runs one request for the pack at the server and gives its result (null pack on failure). */
    private AssetPack request(AtomicReference<Boolean> success) throws Exception {
        AtomicReference<AssetPack> result = new AtomicReference<>();
        Fetch fetch = new Fetch(app.getFilesDir(), new File(app.getFilesDir(), "fetch-temp"), null);
        new AssetPackRequest(server.baseUrl() + "/pack/manifest.json", root.getAbsolutePath(), fetch, 1f,
                app.getResources().getDisplayMetrics()).requestAssetPack((pack, ok) -> {
            result.set(pack);
            success.set(ok);
            return Unit.INSTANCE;
        });
        // A null flag means no answer yet; the wait ends on true or false.
        pumpUntil(() -> success.get() != null);
        return result.get();
    }

    @Test
    public void packIsDownloadedUnpackedUsedForFontsAndHtmlAndOldPacksGo() throws Exception {
        // The old pack uses the name and name-assets layout that the new pack's files are checked
        // against below.
        File oldManifest = new File(root, "old");
        File oldAssets = new File(root, "old-assets");
        assertTrue(oldAssets.mkdirs());
        assertTrue(oldManifest.createNewFile());

        AtomicReference<Boolean> success = new AtomicReference<>();
        AssetPack pack = request(success);
        assertTrue(success.get());
        assertEquals("<p>paywall</p>", new String(pack.getDataFile("paywall.html"), StandardCharsets.UTF_8));
        assertEquals("<p>sign in</p>", new String(pack.getDataFile("sign-in.html"), StandardCharsets.UTF_8));
        // The zip itself is not kept; its entry sign-in.html is what the pack holds.
        assertNull(pack.getFile("pages.zip"));
        assertArrayEquals(FONT, pack.getDataFile("fonts/Title.ttf"));

        AssetPackHolder.injectAssetPack(pack);
        assertSame(pack, AssetPackHolder.getAssetPack());
        // The lookup takes the path without its extension and finds the downloaded .ttf, while an
        // unknown path falls back to Typeface.DEFAULT.
        assertNotSame(Typeface.DEFAULT, AssetPackHolderKt.typeface("fonts/Title"));
        assertSame(Typeface.DEFAULT, AssetPackHolderKt.typeface("fonts/Missing"));

        new OldAssetPackCleaner().cleanOtherAssetPacks(pack);
        // The cleaning finishes asynchronously, so the test waits until both old items are gone.
        pumpUntil(() -> !oldAssets.exists() && !oldManifest.exists());
        assertTrue(pack.getAssetsDirFile().isDirectory());
        // The pack's manifest file sits next to its assets folder, at the folder's path with
        // "-assets" cut off, for example root/x-assets next to root/x.
        assertTrue(new File(pack.getAssetsDirFile().getPath().replaceAll("-assets$", "")).isFile());
    }

    @Test
    public void missingManifestFailsAndLeavesThePackThatIsThere() throws Exception {
        AtomicReference<Boolean> first = new AtomicReference<>();
        AssetPack pack = request(first);
        // The first request succeeds, so a pack is on disk before the failing one.
        assertTrue(first.get());

        // From here on the manifest answers 404.
        manifestAvailable = false;
        AtomicReference<Boolean> second = new AtomicReference<>();
        // A failed request gives a null pack and false.
        assertNull(request(second));
        assertFalse(second.get());
        // The failure leaves the earlier pack's files readable.
        assertEquals("<p>paywall</p>", new String(pack.getDataFile("paywall.html"), StandardCharsets.UTF_8));
    }
}
