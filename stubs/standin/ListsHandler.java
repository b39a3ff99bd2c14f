/*
 * Stand-in for the list API of the maker's servers (the app config's "bookshelf_list" base URL).
 * Every request carries "Authorization: Bearer <JWT>" of a signed-in account (401 otherwise);
 * the lists are the account's, kept in memory. GET <base> answers
 * {"compartments": {"<list id>": [{"id": "<item id>", "properties": {...}}]}}; PUT
 * <base>/<list id>/<item id> with an optional body {"properties": {...}} puts the item at the end
 * of its list (replacing an item with the same id); DELETE <base>/<list id>/<item id> removes it.
 */
package standin;

import fi.iki.elonen.NanoHTTPD.Response;
import io.jsonwebtoken.Claims;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ListsHandler implements StandInServer.Handler {
    private final StandInServer server;
    private final String prefix;
    /** Lists by account, then by list id: items in order. */
    private final Map<String, Map<String, List<JSONObject>>> lists = new HashMap<>();

    public ListsHandler(StandInServer server, String prefix) {
        this.server = server;
        this.prefix = prefix;
    }

    /** The item ids of an account's list, in order. */
    public synchronized List<String> itemIds(String sub, String listId) {
        List<String> ids = new ArrayList<>();
        for (JSONObject item : listsOf(sub).getOrDefault(listId, new ArrayList<>())) {
            ids.add(item.optString("id"));
        }
        return ids;
    }

    private Map<String, List<JSONObject>> listsOf(String sub) {
        return lists.computeIfAbsent(sub, key -> new LinkedHashMap<>());
    }

    @Override
    public synchronized Response handle(StandInServer.Recorded request) throws java.io.IOException {
        Claims claims = server.tokens.verify(request.bearerToken());
        if (claims == null || claims.getSubject() == null) {
            return StandInServer.text(Response.Status.UNAUTHORIZED, "sign in first");
        }
        Map<String, List<JSONObject>> userLists = listsOf(claims.getSubject());
        String[] parts = request.path.substring(prefix.length()).replaceAll("^/+|/+$", "").split("/");
        try {
            if ("GET".equals(request.method) && parts[0].isEmpty()) {
                JSONObject compartments = new JSONObject();
                for (Map.Entry<String, List<JSONObject>> list : userLists.entrySet()) {
                    compartments.put(list.getKey(), new JSONArray(list.getValue()));
                }
                return StandInServer.json(Response.Status.OK, new JSONObject().put("compartments", compartments).toString());
            }
            if (parts.length != 2 || !("PUT".equals(request.method) || "DELETE".equals(request.method))) {
                return StandInServer.text(Response.Status.NOT_FOUND, request.method + " " + request.path);
            }
            String listId = URLDecoder.decode(parts[0], "UTF-8");
            String itemId = URLDecoder.decode(parts[1], "UTF-8");
            List<JSONObject> items = userLists.computeIfAbsent(listId, key -> new ArrayList<>());
            items.removeIf(item -> itemId.equals(item.optString("id")));
            if ("PUT".equals(request.method)) {
                JSONObject body = request.body.trim().isEmpty() ? new JSONObject() : new JSONObject(request.body);
                JSONObject properties = body.optJSONObject("properties");
                items.add(new JSONObject().put("id", itemId).put("properties", properties != null ? properties : new JSONObject()));
            }
            return StandInServer.json(Response.Status.OK, "{}");
        } catch (JSONException e) {
            return StandInServer.text(Response.Status.BAD_REQUEST, String.valueOf(e));
        }
    }
}
