/*
 * Stand-in for the maker's servers (app configuration, feeds, editions catalog and files,
 * entitlements, list API, login, push registration, analytics). It is a small HTTP server on
 * this machine (127.0.0.1): it serves the data files in stubs/standin/data by path, with an
 * ETag made from each file's content (304 when If-None-Match matches), records every request,
 * and hands the paths that a real server computes to the handlers registered for them
 * (withEndpoints: entitlements, web login, list API, bookmarks, push registration, analytics and
 * Parse.ly events, appdata, news feeds and articles, editions). The start runner (build/start)
 * starts it; `java standin.StandInServer [port]` runs it on its own.
 */
package standin;

import fi.iki.elonen.NanoHTTPD;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class StandInServer extends NanoHTTPD {
    /** The port that the app's configuration strings name. */
    public static final int DEFAULT_PORT = 8765;

    /** A request as the server received it. */
    public static final class Recorded {
        public final String method;
        public final String path;
        public final String query;
        public final Map<String, String> headers;
        public final String body;
        /** The query's parameters and, for a form POST, the form's fields. */
        public final Map<String, String> params;

        Recorded(String method, String path, String query, Map<String, String> headers, String body, Map<String, String> params) {
            this.method = method;
            this.path = path;
            this.query = query;
            this.headers = headers;
            this.body = body;
            this.params = params;
        }

        /** The token of an "Authorization: Bearer ..." header, or null. */
        public String bearerToken() {
            String authorization = headers.get("authorization");
            return authorization != null && authorization.startsWith("Bearer ") ? authorization.substring(7).trim() : null;
        }
    }

    /** Answers the requests under one path prefix. */
    public interface Handler {
        Response handle(Recorded request) throws IOException;
    }

    private final File dataDir;
    private final List<Recorded> requests = Collections.synchronizedList(new ArrayList<>());
    private final Map<String, Handler> handlers = Collections.synchronizedMap(new LinkedHashMap<>());

    public StandInServer(int port, File dataDir) {
        super("127.0.0.1", port);
        this.dataDir = dataDir;
    }

    /** The server on the default port over stubs/standin/data of the working folder, with every endpoint. */
    public static StandInServer createDefault() {
        return new StandInServer(DEFAULT_PORT, new File("stubs/standin/data")).withEndpoints();
    }

    /** The tokens that this server signs and accepts (login, entitlements, list API). */
    public final Tokens tokens = new Tokens();
    public final EntitlementsHandler entitlements = new EntitlementsHandler(this);
    public final PushRegistrations pushRegistrations = new PushRegistrations();
    public final EventsRecorder analyticsEvents = new EventsRecorder("events");
    public final EventsRecorder parselyEvents = new EventsRecorder(null);
    public final ListsHandler lists = new ListsHandler(this, "/lists");
    public final NewsHandler news = new NewsHandler(this);

    /** Registers the handlers of the endpoints that the app config in data/v4/appconfig names. */
    public StandInServer withEndpoints() {
        handle("/entitlements", entitlements);
        handle("/login", new LoginPage(this));
        handle("/lists", lists);
        handle("/bookmarks", new BookmarksHandler());
        handle("/push/register", pushRegistrations);
        handle("/analytics/events", analyticsEvents);
        handle("/parsely/events", parselyEvents);
        handle("/appdata/", new AppdataHandler(this));
        handle("/news/", news);
        handle("/editions/", new EditionsHandler(this));
        return this;
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + getListeningPort() + "/";
    }

    public File dataDir() {
        return dataDir;
    }

    public void handle(String pathPrefix, Handler handler) {
        handlers.put(pathPrefix, handler);
    }

    public List<Recorded> requests() {
        synchronized (requests) {
            return new ArrayList<>(requests);
        }
    }

    @Override
    public Response serve(IHTTPSession session) {
        try {
            Recorded request = record(session);
            synchronized (handlers) {
                for (Map.Entry<String, Handler> entry : handlers.entrySet()) {
                    if (request.path.startsWith(entry.getKey())) {
                        return entry.getValue().handle(request);
                    }
                }
            }
            return serveFile(request);
        } catch (IOException | ResponseException e) {
            return newFixedLengthResponse(Response.Status.INTERNAL_ERROR, MIME_PLAINTEXT, String.valueOf(e));
        }
    }

    private Recorded record(IHTTPSession session) throws IOException, ResponseException {
        String body = "";
        if (session.getMethod() == Method.POST || session.getMethod() == Method.PUT) {
            Map<String, String> files = new HashMap<>();
            session.parseBody(files);
            body = files.containsKey("postData") ? files.get("postData")
                    : files.containsKey("content") && !files.get("content").isEmpty() ? new String(Files.readAllBytes(new File(files.get("content")).toPath()), "UTF-8")
                    : "";
        }
        Map<String, String> params = new HashMap<>();
        for (Map.Entry<String, List<String>> entry : session.getParameters().entrySet()) {
            params.put(entry.getKey(), entry.getValue().isEmpty() ? "" : entry.getValue().get(0));
        }
        Recorded request = new Recorded(session.getMethod().name(), session.getUri(), session.getQueryParameterString(),
                new HashMap<>(session.getHeaders()), body, params);
        requests.add(request);
        return request;
    }

    /** The data file at the request's path: 200 with its ETag, or 304 when the client has it. */
    public Response serveFile(Recorded request) throws IOException {
        File file = new File(dataDir, request.path);
        if (!file.isFile() || !file.getCanonicalPath().startsWith(dataDir.getCanonicalPath())) {
            return newFixedLengthResponse(Response.Status.NOT_FOUND, MIME_PLAINTEXT, "not found: " + request.path);
        }
        return serveBytes(request, read(file), mimeTypeOf(file.getName()));
    }

    /**
     * A data file's bytes; in a text file "{base}" stands for this server's base URL, so that the
     * addresses in the data follow the port the server listens on.
     */
    public byte[] read(File file) throws IOException {
        byte[] data = Files.readAllBytes(file.toPath());
        String name = file.getName();
        if (name.endsWith(".json") || name.endsWith(".sql") || name.endsWith(".html") || name.endsWith(".js") || !name.contains(".")) {
            String text = new String(data, StandardCharsets.UTF_8);
            if (text.contains("{base}")) {
                return text.replace("{base}", baseUrl()).getBytes(StandardCharsets.UTF_8);
            }
        }
        return data;
    }

    /** 200 with the bytes and their ETag, or 304 when If-None-Match names that ETag. */
    public Response serveBytes(Recorded request, byte[] data, String mimeType) {
        String etag = etagOf(data);
        if (etag.equals(request.headers.get("if-none-match"))) {
            Response notModified = newFixedLengthResponse(Response.Status.NOT_MODIFIED, null, "");
            notModified.addHeader("ETag", etag);
            return notModified;
        }
        Response response = newFixedLengthResponse(Response.Status.OK, mimeType,
                new ByteArrayInputStream(data), data.length);
        response.addHeader("ETag", etag);
        return response;
    }

    public static String etagOf(byte[] data) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-1").digest(data);
            StringBuilder sb = new StringBuilder("\"");
            for (int i = 0; i < 8; i++) {
                sb.append(String.format("%02x", digest[i]));
            }
            return sb.append('"').toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** A JSON answer. */
    public static Response json(Response.Status status, String body) {
        return newFixedLengthResponse(status, "application/json", body);
    }

    /** A plain-text answer. */
    public static Response text(Response.Status status, String body) {
        return newFixedLengthResponse(status, MIME_PLAINTEXT, body);
    }

    static String mimeTypeOf(String name) {
        if (name.endsWith(".json")) return "application/json";
        if (name.endsWith(".html")) return "text/html";
        if (name.endsWith(".js")) return "application/javascript";
        if (name.endsWith(".css")) return "text/css";
        if (name.endsWith(".png")) return "image/png";
        if (name.endsWith(".jpg")) return "image/jpeg";
        return "application/octet-stream";
    }

    /** Runs the server on its own: java standin.StandInServer [port]. */
    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT;
        StandInServer server = new StandInServer(port, new File("stubs/standin/data")).withEndpoints();
        server.start(NanoHTTPD.SOCKET_READ_TIMEOUT, false);
        System.out.println("stand-in server on " + server.baseUrl());
        Thread.currentThread().join();
    }
}
