/*
 * Serves the app config, catalog databases and diffs, feeds, download info, encrypted edition
 * packages and static files from one handler that logs each request as "METHOD path" and routes on
 * the path's segments. Tests change its behaviour through shared fields: catalogHashes picks which
 * catalog version is current, and packageGate holds package responses back. Download info and
 * packages derive the same AES key and iv from the edition id, so a client that received the
 * download info can decrypt the package. Any exception while serving becomes a 500 whose body is
 * the exception text.
 */
package fi.selbenix.editions;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Base64;

import fi.iki.elonen.NanoHTTPD;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * The editions endpoints of the maker's server, on loopback, over the data files in
 * stubs/standin/data/editions. Runs inside a Robolectric test: catalogs are built with Android's
 * SQLite from their SQL. "{base}" in served text becomes the server's base URL.
 */
final class EditionsTestServer extends NanoHTTPD {
    final File dataDir = new File("stubs/standin/data/editions");
    /**
     * Written from the server's request threads and read from the test thread.
     */
    final List<String> requests = new CopyOnWriteArrayList<>();
    /** The catalog version each organization serves: the base SQL with the diffs up to it applied. */
    final Map<String, String> catalogHashes = new HashMap<>();
    /** Held package responses wait for this latch, when set. */
    volatile CountDownLatch packageGate;

    EditionsTestServer() throws IOException {
        // Port 0 lets the system pick a free port, which baseUrl reads back.
        super("127.0.0.1", 0);
        catalogHashes.put("demo", "h1");
        // Started in daemon mode, so a server that a test fails to stop does not keep the JVM
        // alive.
        start(NanoHTTPD.SOCKET_READ_TIMEOUT, true);
    }

    String baseUrl() {
        return "http://127.0.0.1:" + getListeningPort() + "/";
    }

    /**
     * Points the client's metadata and issue-list URLs at this server and lists the single
     * organization "demo".
     */
    String appconfig() throws Exception {
        return new JSONObject()
                .put("richie_app_id", "demo-app")
                .put("epaper_ad_placement_mode", "preplaced")
                .put("editions_enable_crosswords", true)
                .put("editions_issue_metadata_url", baseUrl() + "editions/metadata")
                .put("editions_issue_list_url_template", baseUrl() + "editions/catalog/%s/issues.json")
                .put("editions_orgs", new JSONArray().put("demo"))
                .toString();
    }

    @Override
    public Response serve(IHTTPSession session) {
        String path = session.getUri();
        requests.add(session.getMethod() + " " + path);
        try {
            if (path.startsWith("/v4/appconfig")) {
                return newFixedLengthResponse(Response.Status.OK, "application/json", appconfig());
            }
            // Segments without the leading slash: "/editions/catalog/demo/issues.sqlite3/diff/h1"
            // gives editions, catalog, demo, issues.sqlite3, diff, h1. The organization is
            // parts[2], the file is parts[3], and with six segments the diff hash is parts[5].
            String[] parts = path.substring(1).split("/");
            if (parts.length >= 4 && parts[1].equals("catalog")) {
                return catalog(parts[2], parts[3], parts.length == 6 ? parts[5] : null, session.getHeaders().get("if-none-match"));
            }
            // A metadata path has three segments, and an optional .json suffix is dropped to get
            // the guid.
            if (parts.length == 3 && parts[1].equals("metadata")) {
                return downloadInfo(parts[2].replace(".json", ""), session.getHeaders().get("authorization"));
            }
            if (parts.length == 3 && parts[1].equals("packages") && parts[2].endsWith(".zip")) {
                return editionPackage(parts[2].replace(".zip", ""));
            }
            // Anything else is served from the data folder, relative to /editions/, for example
            // covers/<id>.png or packages/<guid>/metadata.json.
            File file = new File(dataDir, path.substring("/editions/".length()));
            if (file.isFile()) {
                return bytes(Response.Status.OK, Files.readAllBytes(file.toPath()));
            }
            return text(Response.Status.NOT_FOUND, "not found");
        } catch (Exception e) {
            return text(Response.Status.INTERNAL_ERROR, String.valueOf(e));
        }
    }

    private Response catalog(String org, String name, String diffHash, String ifNoneMatch) throws Exception {
        // For the catalog database, no hash means the full database at the current version, the
        // current hash means 304, and any other hash means the diff file named by that hash, or
        // 404 when there is none.
        if (name.equals("issues.sqlite3")) {
            String current = catalogHashes.get(org);
            if (diffHash == null) {
                return bytes(Response.Status.OK, catalogDatabase(org, current));
            }
            if (diffHash.equals(current)) {
                return text(Response.Status.NOT_MODIFIED, "");
            }
            File diff = new File(dataDir, "catalog/" + org + "-diffs/" + diffHash + ".sql");
            return diff.isFile() ? text(Response.Status.OK, read(diff)) : text(Response.Status.NOT_FOUND, "no diff");
        }
        // Any other name serves the feed JSON or a feed diff with a quoted SHA-1 hex ETag of the
        // body. A matching If-None-Match gives 304, and the ETag is sent either way.
        File file = diffHash == null ? new File(dataDir, "feed/" + org + ".json") : new File(dataDir, "feed/" + org + "-diffs/" + diffHash + ".json");
        if (!file.isFile()) {
            return text(Response.Status.NOT_FOUND, "not found");
        }
        String body = read(file);
        String etag = "\"" + hex(MessageDigest.getInstance("SHA-1").digest(body.getBytes(StandardCharsets.UTF_8))) + "\"";
        Response response = etag.equals(ifNoneMatch) ? text(Response.Status.NOT_MODIFIED, "") : text(Response.Status.OK, body);
        response.addHeader("ETag", etag);
        return response;
    }

    /** The catalog as SQLite bytes: the base SQL, then each diff until the database has the hash. */
    private byte[] catalogDatabase(String org, String hash) throws Exception {
        // The temp file only reserves a unique path; once it is deleted, SQLite creates the
        // database there.
        File file = File.createTempFile(org, ".sqlite3");
        file.delete();
        SQLiteDatabase database = SQLiteDatabase.openOrCreateDatabase(file, null);
        try {
            execute(database, read(new File(dataDir, "catalog/" + org + ".sql")));
            String issuesHash;
            // Each diff file is named by the hash it starts from and must move the meta hash on;
            // with base h1 and target h2, the loop runs demo-diffs/h1.sql once. A missing diff
            // file throws, which serve turns into a 500.
            while (!(issuesHash = issuesHash(database)).equals(hash)) {
                execute(database, read(new File(dataDir, "catalog/" + org + "-diffs/" + issuesHash + ".sql")));
            }
        } finally {
            database.close();
        }
        // The database is closed before its bytes are read, and the temp file is removed
        // afterwards.
        byte[] bytes = Files.readAllBytes(file.toPath());
        file.delete();
        return bytes;
    }

    private static void execute(SQLiteDatabase database, String sql) {
        // One statement per line: blank lines and lines starting with -- are skipped, so a
        // statement split over several lines would fail.
        for (String line : sql.split("\n")) {
            if (!line.trim().isEmpty() && !line.trim().startsWith("--")) {
                database.execSQL(line);
            }
        }
    }

    private static String issuesHash(SQLiteDatabase database) {
        // Reads the meta row for issues_hash, which the catalog SQL must create.
        try (Cursor cursor = database.rawQuery("SELECT value FROM meta WHERE key = ?", new String[]{"issues_hash"})) {
            cursor.moveToFirst();
            return cursor.getString(0);
        }
    }

    /**
     * 400 without a token, 401 for an expired one, 403 when its entitlements lack the edition's
     * product (free editions need only a token).
     */
    private Response downloadInfo(String guid, String authorization) throws Exception {
        if (authorization == null || !authorization.startsWith("Bearer ")) {
            return text(Response.Status.BAD_REQUEST, "no token");
        }
        // Only the payload, the second dot-separated part, is decoded; the signature is not
        // checked.
        String[] jwt = authorization.substring("Bearer ".length()).split("\\.");
        JSONObject claims = new JSONObject(new String(Base64.decode(jwt[1], Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING), StandardCharsets.UTF_8));
        // exp is in seconds, so the current milliseconds are divided by 1000; a token without exp
        // counts as never expiring.
        if (claims.optLong("exp", Long.MAX_VALUE) < System.currentTimeMillis() / 1000) {
            return text(Response.Status.UNAUTHORIZED, "token expired");
        }
        File catalog = File.createTempFile("catalog", ".sqlite3");
        // Eligibility is always read from the demo catalog at its current version, rebuilt for
        // each request.
        Files.write(catalog.toPath(), catalogDatabase("demo", catalogHashes.get("demo")));
        String productTag;
        boolean free;
        int metadataVersion;
        int packageVersion;
        SQLiteDatabase database = SQLiteDatabase.openDatabase(catalog.getPath(), null, SQLiteDatabase.OPEN_READONLY);
        try (Cursor cursor = database.rawQuery("SELECT product_tag, is_available_free, metadata_version, package_version FROM issues WHERE uuid = ?", new String[]{guid})) {
            // An unknown guid gives 404, and the finally block still closes and deletes the
            // temporary catalog.
            if (!cursor.moveToFirst()) {
                return text(Response.Status.NOT_FOUND, "no such edition");
            }
            productTag = cursor.getString(0);
            free = cursor.getInt(1) != 0;
            metadataVersion = cursor.getInt(2);
            packageVersion = cursor.getInt(3);
        } finally {
            database.close();
            catalog.delete();
        }
        JSONArray entitlements = claims.optJSONArray("entitlements");
        // A free edition needs no matching entitlement. Otherwise any entitlement equal to the
        // edition's product tag grants access, so ["demo"] works for a "demo" edition but
        // ["other-paper"] does not.
        boolean entitled = free;
        for (int i = 0; entitlements != null && i < entitlements.length(); i++) {
            entitled |= productTag.equals(entitlements.getString(i));
        }
        if (!entitled) {
            return text(Response.Status.FORBIDDEN, "no entitlement");
        }
        // The key and iv are sent as hex, 32 characters each for 16 bytes, and are the same values
        // editionPackage encrypts with.
        return text(Response.Status.OK, new JSONObject()
                .put("archive_url", baseUrl() + "editions/packages/" + guid + ".zip")
                .put("metadata_url", baseUrl() + "editions/packages/" + guid + "/metadata.json")
                .put("variant_name", "m2021")
                .put("metadata_version", metadataVersion)
                .put("package_version", packageVersion)
                .put("key", hex(secret("key:" + guid)))
                .put("iv", hex(secret("iv:" + guid)))
                .toString());
    }

    /** The edition's files as a zip, encrypted with AES/CBC/PKCS5 under its key and iv. */
    private Response editionPackage(String guid) throws Exception {
        // The volatile field is read once into a local so the check and the wait use the same
        // latch. The wait ends after 10 seconds even if the latch is never released.
        CountDownLatch gate = packageGate;
        if (gate != null) {
            gate.await(10, TimeUnit.SECONDS);
        }
        File directory = new File(dataDir, "packages/" + guid);
        ByteArrayOutputStream zip = new ByteArrayOutputStream();
        try (ZipOutputStream out = new ZipOutputStream(zip)) {
            // Files are sorted so the zip lists them in a fixed order, each under its path
            // relative to the edition folder, such as pages/1.png.
            for (File file : Files.walk(directory.toPath()).map(java.nio.file.Path::toFile).filter(File::isFile).sorted().toArray(File[]::new)) {
                out.putNextEntry(new ZipEntry(directory.toPath().relativize(file.toPath()).toString()));
                out.write(Files.readAllBytes(file.toPath()));
                out.closeEntry();
            }
        }
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(secret("key:" + guid), "AES"), new IvParameterSpec(secret("iv:" + guid)));
        return bytes(Response.Status.OK, cipher.doFinal(zip.toByteArray()));
    }

    /**
     * Takes the first 16 bytes of the seed's SHA-256, the length an AES-128 key and a CBC iv both
     * need.
     */
    private static byte[] secret(String seed) throws Exception {
        byte[] digest = MessageDigest.getInstance("SHA-256").digest(seed.getBytes(StandardCharsets.UTF_8));
        byte[] secret = new byte[16];
        System.arraycopy(digest, 0, secret, 0, 16);
        return secret;
    }

    private String read(File file) throws IOException {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8).replace("{base}", baseUrl());
    }

    private static String hex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        // %02x prints a negative byte as its unsigned value, so -1 becomes ff and every byte gives
        // two lowercase digits.
        for (byte b : bytes) sb.append(String.format("%02x", b));
        return sb.toString();
    }

    private static Response text(Response.Status status, String body) {
        return newFixedLengthResponse(status, "text/plain", body);
    }

    private static Response bytes(Response.Status status, byte[] body) {
        // Raw bytes are sent with an explicit length, so the response has a fixed size.
        return newFixedLengthResponse(status, "application/octet-stream", new ByteArrayInputStream(body), body.length);
    }

    /** An unsigned JWT whose payload holds the given entitlements. */
    static String token(String... entitlements) throws Exception {
        // The payload has no exp claim, so downloadInfo never treats these tokens as expired; the
        // part after the last dot is empty.
        String payload = new JSONObject().put("sub", "reader").put("entitlements", new JSONArray(java.util.Arrays.asList(entitlements))).toString();
        return "eyJhbGciOiJub25lIn0." + Base64.encodeToString(payload.getBytes(StandardCharsets.UTF_8), Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING) + ".";
    }
}
