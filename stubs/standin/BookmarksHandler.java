/*
 * Stand-in for the maker's bookmarks server: each user's page bookmarks, kept in memory and told
 * apart by the request's Authorization header (401 without one). GET <prefix> lists them as a
 * JSON array, POST <prefix> adds the bookmark in the body, DELETE <prefix>/<issue uuid>/<page>
 * removes one. Register it with server.handle("/bookmarks", new BookmarksHandler()).
 */
package standin;

import fi.iki.elonen.NanoHTTPD;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BookmarksHandler implements StandInServer.Handler {
    private final Map<String, List<JSONObject>> bookmarksByUser = new HashMap<>();

    @Override
    public synchronized NanoHTTPD.Response handle(StandInServer.Recorded request) {
        String user = request.headers.get("authorization");
        if (user == null) {
            return NanoHTTPD.newFixedLengthResponse(NanoHTTPD.Response.Status.UNAUTHORIZED, NanoHTTPD.MIME_PLAINTEXT, "no authorization");
        }
        List<JSONObject> bookmarks = bookmarksByUser.computeIfAbsent(user, key -> new ArrayList<>());
        try {
            switch (request.method) {
                case "GET":
                    return NanoHTTPD.newFixedLengthResponse(NanoHTTPD.Response.Status.OK, "application/json", new JSONArray(bookmarks).toString());
                case "POST": {
                    JSONObject bookmark = new JSONObject(request.body);
                    remove(bookmarks, bookmark.getString("issue_uuid"), bookmark.getInt("page_number"));
                    bookmarks.add(bookmark);
                    return NanoHTTPD.newFixedLengthResponse(NanoHTTPD.Response.Status.CREATED, "application/json", bookmark.toString());
                }
                case "DELETE": {
                    String[] parts = request.path.split("/");
                    if (parts.length < 2 || !remove(bookmarks, parts[parts.length - 2], Integer.parseInt(parts[parts.length - 1]))) {
                        return NanoHTTPD.newFixedLengthResponse(NanoHTTPD.Response.Status.NOT_FOUND, NanoHTTPD.MIME_PLAINTEXT, "no such bookmark");
                    }
                    return NanoHTTPD.newFixedLengthResponse(NanoHTTPD.Response.Status.NO_CONTENT, NanoHTTPD.MIME_PLAINTEXT, "");
                }
                default:
                    return NanoHTTPD.newFixedLengthResponse(NanoHTTPD.Response.Status.METHOD_NOT_ALLOWED, NanoHTTPD.MIME_PLAINTEXT, request.method);
            }
        } catch (JSONException | NumberFormatException e) {
            return NanoHTTPD.newFixedLengthResponse(NanoHTTPD.Response.Status.BAD_REQUEST, NanoHTTPD.MIME_PLAINTEXT, String.valueOf(e));
        }
    }

    private static boolean remove(List<JSONObject> bookmarks, String issueUuid, int pageNumber) {
        return bookmarks.removeIf(b -> issueUuid.equals(b.optString("issue_uuid")) && b.optInt("page_number") == pageNumber);
    }
}
