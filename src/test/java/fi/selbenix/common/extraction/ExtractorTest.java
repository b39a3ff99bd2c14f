/*
 * Checks the archive extractors Unzip and Untar. Each writes an archive's entries under a target
 * folder and returns true, and Untar consults an optional Listener for each file. extract returns
 * false for a truncated or missing archive. Archives are built in memory with java.util.zip and
 * Apache Commons Compress, then passed in as a File or an InputStream, and TemporaryFolder gives
 * each test fresh directories.
 */
package fi.selbenix.common.extraction;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveOutputStream;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class ExtractorTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private static String read(File f) throws Exception {
        return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
    }

    @Test
    public void zipLandsInTargetFolder() throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            // The pages/ directory entry comes before pages/1.txt, so the nested path lands under
            // target.
            zip.putNextEntry(new ZipEntry("pages/"));
            zip.putNextEntry(new ZipEntry("pages/1.txt"));
            zip.write("page one".getBytes(StandardCharsets.UTF_8));
            zip.putNextEntry(new ZipEntry("index.json"));
            zip.write("{}".getBytes(StandardCharsets.UTF_8));
        }
        File zipFile = tmp.newFile("edition.zip");
        Files.write(zipFile.toPath(), bytes.toByteArray());
        File target = tmp.newFolder("zip-out");

        // The File overload is used here; the InputStream overload is used below for both Untar
        // and the broken zip.
        assertTrue(new Unzip().extract(zipFile, target));
        assertEquals("page one", read(new File(target, "pages/1.txt")));
        assertEquals("{}", read(new File(target, "index.json")));
    }

    @Test
    public void tarLandsInTargetFolderAndListenerSkips() throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (TarArchiveOutputStream tar = new TarArchiveOutputStream(bytes)) {
            for (String[] file : new String[][]{{"fonts/a.ttf", "font"}, {"skip.bin", "no"}}) {
                byte[] data = file[1].getBytes(StandardCharsets.UTF_8);
                TarArchiveEntry entry = new TarArchiveEntry(file[0]);
                // A tar entry needs its size set before its data is written, because
                // TarArchiveOutputStream refuses more bytes than the declared size.
                entry.setSize(data.length);
                tar.putArchiveEntry(entry);
                tar.write(data);
                tar.closeArchiveEntry();
            }
        }
        File target = tmp.newFolder("tar-out");
        Untar untar = new Untar();
        untar.setListener(new Extractor.Listener() {
            @Override
            public boolean shouldExtractFile(String path, long size) {
                // Returning false for names ending in .bin skips skip.bin while fonts/a.ttf is
                // still extracted.
                return !path.endsWith(".bin");
            }
        });

        assertTrue(untar.extract(new ByteArrayInputStream(bytes.toByteArray()), target));
        assertEquals("font", read(new File(target, "fonts/a.ttf")));
        assertFalse(new File(target, "skip.bin").exists());
    }

    @Test
    public void brokenArchiveFails() throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            zip.putNextEntry(new ZipEntry("page.txt"));
            // The 2000 lines make the entry long enough that cutting the archive in half ends
            // inside its data and drops the central directory.
            for (int i = 0; i < 2000; i++) {
                zip.write(("line " + i + "\n").getBytes(StandardCharsets.UTF_8));
            }
        }
        byte[] truncated = java.util.Arrays.copyOf(bytes.toByteArray(), bytes.size() / 2);
        File target = tmp.newFolder("broken-out");
        assertFalse(new Unzip().extract(new ByteArrayInputStream(truncated), target));
        // No partial page.txt is left behind after the failure.
        assertFalse(new File(target, "page.txt").exists());
        // A file that does not exist also returns false rather than throwing.
        assertFalse(new Unzip().extract(new File(tmp.getRoot(), "missing.zip"), target));
    }
}
