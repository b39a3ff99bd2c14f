/*
 * Stand-in for the editions servers of the maker, over data/editions (the app config's
 * "editions_issue_list_url_template" <server>/editions/catalog/%s/issues.json and
 * "editions_issue_metadata_url" <server>/editions/metadata):
 * - GET editions/catalog/<org>/issues.sqlite3: the catalog database, built from <org>.sql with
 *   each diff in <org>-diffs applied in turn (Android's SQLite: it runs in the Robolectric start);
 *   .../issues.sqlite3/diff/<hash>: 304 when the hash is the current one, else that diff's SQL;
 * - GET editions/catalog/<org>/issues.json: the legacy issue list feed/<org>.json with ETag;
 *   .../issues.json/diff/<hash>: 304 for the current hash, else feed/<org>-diffs/<hash>.json;
 * - GET editions/metadata/<guid>.json: the download info of an edition for the Bearer token: 400
 *   without a token, 401 for one this server did not sign or that has expired, 403 when its
 *   entitlements lack the edition's product tag (a free edition needs only a token);
 * - GET editions/packages/<guid>.zip: the edition's files zipped and AES/CBC encrypted under the
 *   key and iv that its download info gives; other paths are the data files.
 */
package standin;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import fi.iki.elonen.NanoHTTPD;
import fi.iki.elonen.NanoHTTPD.Response;
import io.jsonwebtoken.Claims;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class EditionsHandler implements StandInServer.Handler {
    private final StandInServer server;

    public EditionsHandler(StandInServer server) {
        this.server = server;
    }

    private File data(String path) {
        return new File(server.dataDir(), "editions/" + path);
    }

    @Override
    public Response handle(StandInServer.Recorded request) throws IOException {
        String[] parts = request.path.substring(1).split("/");
        try {
            if (parts.length >= 4 && parts[1].equals("catalog")) {
                String diffHash = parts.length == 6 ? parts[5] : null;
                return parts[3].equals("issues.sqlite3") ? catalogDatabase(request, parts[2], diffHash) : issueList(request, parts[2], diffHash);
            }
            if (parts.length == 3 && parts[1].equals("metadata")) {
                return downloadInfo(parts[2].replace(".json", ""), request.bearerToken());
            }
            if (parts.length == 3 && parts[1].equals("packages") && parts[2].endsWith(".zip")) {
                return editionPackage(parts[2].replace(".zip", ""));
            }
            return server.serveFile(request);
        } catch (JSONException | GeneralSecurityException | RuntimeException e) {
            return StandInServer.text(Response.Status.INTERNAL_ERROR, String.valueOf(e));
        }
    }

    private Response catalogDatabase(StandInServer.Recorded request, String org, String diffHash) throws IOException {
        File database = buildCatalog(org);
        try {
            String current = issuesHash(database);
            if (diffHash == null) {
                return server.serveBytes(request, Files.readAllBytes(database.toPath()), "application/octet-stream");
            }
            if (diffHash.equals(current)) {
                return StandInServer.text(Response.Status.NOT_MODIFIED, "");
            }
            File diff = data("catalog/" + org + "-diffs/" + diffHash + ".sql");
            return diff.isFile() ? StandInServer.text(Response.Status.OK, new String(server.read(diff), StandardCharsets.UTF_8))
                    : StandInServer.text(Response.Status.NOT_FOUND, "no diff");
        } finally {
            database.delete();
        }
    }

    private Response issueList(StandInServer.Recorded request, String org, String diffHash) throws IOException, JSONException {
        File full = data("feed/" + org + ".json");
        if (!full.isFile()) {
            return StandInServer.text(Response.Status.NOT_FOUND, "no such organization");
        }
        if (diffHash == null) {
            return server.serveBytes(request, server.read(full), "application/json");
        }
        if (diffHash.equals(new JSONObject(new String(server.read(full), StandardCharsets.UTF_8)).optString("issues_hash"))) {
            return StandInServer.text(Response.Status.NOT_MODIFIED, "");
        }
        File diff = data("feed/" + org + "-diffs/" + diffHash + ".json");
        return diff.isFile() ? server.serveBytes(request, server.read(diff), "application/json")
                : StandInServer.text(Response.Status.NOT_FOUND, "no diff");
    }

    /** The catalog in a temporary file: the base SQL, then each diff from the hash it has reached. */
    private File buildCatalog(String org) throws IOException {
        File file = File.createTempFile(org, ".sqlite3");
        file.delete();
        SQLiteDatabase database = SQLiteDatabase.openOrCreateDatabase(file, null);
        try {
            execute(database, data("catalog/" + org + ".sql"));
            File diff;
            while ((diff = data("catalog/" + org + "-diffs/" + issuesHash(database) + ".sql")).isFile()) {
                execute(database, diff);
            }
        } finally {
            database.close();
        }
        return file;
    }

    private void execute(SQLiteDatabase database, File sql) throws IOException {
        for (String line : new String(server.read(sql), StandardCharsets.UTF_8).split("\n")) {
            if (!line.trim().isEmpty() && !line.trim().startsWith("--")) {
                database.execSQL(line);
            }
        }
    }

    private static String issuesHash(File file) {
        SQLiteDatabase database = SQLiteDatabase.openDatabase(file.getPath(), null, SQLiteDatabase.OPEN_READONLY);
        try {
            return issuesHash(database);
        } finally {
            database.close();
        }
    }

    private static String issuesHash(SQLiteDatabase database) {
        try (Cursor cursor = database.rawQuery("SELECT value FROM meta WHERE key = ?", new String[]{"issues_hash"})) {
            cursor.moveToFirst();
            return cursor.getString(0);
        }
    }

    /** The edition as the catalogs describe it: product_tag, is_available_free and its versions; null if none does. */
    private JSONObject edition(String guid) throws IOException, JSONException {
        File[] feeds = data("feed").listFiles((dir, name) -> name.endsWith(".json"));
        for (File feed : feeds == null ? new File[0] : feeds) {
            JSONArray issues = new JSONObject(new String(server.read(feed), StandardCharsets.UTF_8)).optJSONArray("issues");
            for (int i = 0; issues != null && i < issues.length(); i++) {
                if (guid.equals(issues.getJSONObject(i).optString("guid"))) {
                    return issues.getJSONObject(i);
                }
            }
        }
        File[] catalogs = data("catalog").listFiles((dir, name) -> name.endsWith(".sql"));
        for (File sql : catalogs == null ? new File[0] : catalogs) {
            File database = buildCatalog(sql.getName().replace(".sql", ""));
            SQLiteDatabase db = SQLiteDatabase.openDatabase(database.getPath(), null, SQLiteDatabase.OPEN_READONLY);
            try (Cursor cursor = db.rawQuery("SELECT product_tag, is_available_free, metadata_version, package_version FROM issues WHERE uuid = ?", new String[]{guid})) {
                if (cursor.moveToFirst()) {
                    return new JSONObject().put("product_tag", cursor.getString(0)).put("is_available_free", cursor.getInt(1) != 0)
                            .put("metadata_version", cursor.getInt(2)).put("package_version", cursor.getInt(3));
                }
            } finally {
                db.close();
                database.delete();
            }
        }
        return null;
    }

    private Response downloadInfo(String guid, String token) throws IOException, JSONException, GeneralSecurityException {
        if (token == null) {
            return StandInServer.text(Response.Status.BAD_REQUEST, "no token");
        }
        Claims claims = server.tokens.verify(token);
        if (claims == null) {
            return StandInServer.text(Response.Status.UNAUTHORIZED, "token expired or not valid");
        }
        JSONObject edition = edition(guid);
        if (edition == null) {
            return StandInServer.text(Response.Status.NOT_FOUND, "no such edition");
        }
        if (!edition.optBoolean("is_available_free") && !Tokens.entitlements(claims).contains(edition.getString("product_tag"))) {
            return StandInServer.text(Response.Status.FORBIDDEN, "no entitlement");
        }
        return StandInServer.json(Response.Status.OK, new JSONObject()
                .put("archive_url", server.baseUrl() + "editions/packages/" + guid + ".zip")
                .put("metadata_url", server.baseUrl() + "editions/packages/" + guid + "/metadata.json")
                .put("variant_name", "m2021")
                .put("metadata_version", edition.getInt("metadata_version"))
                .put("package_version", edition.getInt("package_version"))
                .put("key", hex(secret("key:" + guid)))
                .put("iv", hex(secret("iv:" + guid)))
                .toString());
    }

    private Response editionPackage(String guid) throws IOException, GeneralSecurityException {
        File directory = data("packages/" + guid);
        if (!directory.isDirectory()) {
            return StandInServer.text(Response.Status.NOT_FOUND, "no such edition");
        }
        ByteArrayOutputStream zip = new ByteArrayOutputStream();
        try (ZipOutputStream out = new ZipOutputStream(zip)) {
            for (File file : Files.walk(directory.toPath()).map(java.nio.file.Path::toFile).filter(File::isFile).sorted().toArray(File[]::new)) {
                out.putNextEntry(new ZipEntry(directory.toPath().relativize(file.toPath()).toString()));
                out.write(server.read(file));
                out.closeEntry();
            }
        }
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(secret("key:" + guid), "AES"), new IvParameterSpec(secret("iv:" + guid)));
        byte[] body = cipher.doFinal(zip.toByteArray());
        return NanoHTTPD.newFixedLengthResponse(Response.Status.OK, "application/octet-stream", new ByteArrayInputStream(body), body.length);
    }

    private static byte[] secret(String seed) throws GeneralSecurityException {
        byte[] digest = MessageDigest.getInstance("SHA-256").digest(seed.getBytes(StandardCharsets.UTF_8));
        byte[] secret = new byte[16];
        System.arraycopy(digest, 0, secret, 0, 16);
        return secret;
    }

    private static String hex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) sb.append(String.format("%02x", b));
        return sb.toString();
    }
}
