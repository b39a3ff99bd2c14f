package fi.selbenix.maggio.library.bookshelflist;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import fi.iki.elonen.NanoHTTPD;

/** Loopback HTTP server for the tests: answers each request through its handler and records it. */
public class RecordingServer extends NanoHTTPD {
    public static final class Request {
        public final String method;
        public final String path;
        public final Map<String, String> headers;
        public final String body;

        Request(String method, String path, Map<String, String> headers, String body) {
            this.method = method;
            this.path = path;
            this.headers = headers;
            this.body = body;
        }

        /**
         * Method and path only, so a list of requests prints as [GET /bookmarks, POST /bookmarks],
         * which tests compare as a string.
         */
        @Override
        public String toString() {
            return method + " " + path;
        }
    }

    public static final class Answer {
        final int status;
        final String mimeType;
        final byte[] body;

        public Answer(int status, String mimeType, byte[] body) {
            this.status = status;
            this.mimeType = mimeType;
            this.body = body;
        }

        public static Answer json(String json) {
            return new Answer(200, "application/json", json.getBytes(StandardCharsets.UTF_8));
        }
    }

    public interface Handler {
        Answer answer(Request request) throws IOException;
    }

    /**
     * Synchronized because requests are added on NanoHTTPD's serving threads while the test thread
     * reads the list.
     */
    public final List<Request> requests = Collections.synchronizedList(new ArrayList<>());
    private final Handler handler;

    public RecordingServer(Handler handler) throws IOException {
        super("127.0.0.1", 0);
        this.handler = handler;
        // Starts with daemon set to false, and each test stops the server in its teardown.
        start(SOCKET_READ_TIMEOUT, false);
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + getListeningPort();
    }

    @Override
    public Response serve(IHTTPSession session) {
        try {
            String lengthHeader = session.getHeaders().get("content-length");
            // A request without content-length is read as having no body.
            int length = lengthHeader == null ? 0 : Integer.parseInt(lengthHeader);
            byte[] body = new byte[length];
            InputStream in = session.getInputStream();
            // A single read may return fewer bytes than asked for, so reading repeats until length
            // bytes are in.
            for (int read = 0; read < length; ) {
                read += in.read(body, read, length - read);
            }
            Request request = new Request(session.getMethod().name(), session.getUri(), session.getHeaders(),
                    new String(body, StandardCharsets.UTF_8));
            // The request is recorded before the handler runs, so a request the handler refuses or
            // fails on is still in the list.
            requests.add(request);
            Answer answer = handler.answer(request);
            return newFixedLengthResponse(Response.Status.lookup(answer.status), answer.mimeType,
                    new java.io.ByteArrayInputStream(answer.body), answer.body.length);
        } catch (IOException e) {
            // An IOException from reading the body or from the handler becomes a 500 whose body is
            // the exception's text.
            return newFixedLengthResponse(Response.Status.INTERNAL_ERROR, "text/plain", e.toString());
        }
    }
}
