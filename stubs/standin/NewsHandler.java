/*
 * Stand-in for the news servers of the maker (feeds and articles, the news config's
 * "articles_base_url" and the tabs' feed URLs), over data/news:
 * - GET news/feeds/<name>.json: the feed data/news/feeds/<name>.json, each item's "content_hash"
 *   computed from its article's current text (data/news/articles/<publisher id>.json);
 * - GET news/articles/<publisher id>[?content_hash=]: the article JSON with its "content_hash";
 * - GET news/search?q=<text>: a feed of the articles whose title holds the text;
 * - GET news/saved.json with "Authorization: Bearer <JWT>": a feed of the articles in the
 *   account's "saved-articles" list on the list API (401 without a signed-in token);
 * - GET news/impressions/<publisher id>: an impression beacon (a feed item's "impression"),
 *   counted per article;
 * - anything else (news/images, news/assets): the data file.
 * Feeds and articles carry an ETag of their content (304 when the client has it).
 */
package standin;

import fi.iki.elonen.NanoHTTPD.Response;
import io.jsonwebtoken.Claims;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Locale;

public class NewsHandler implements StandInServer.Handler {
    private final StandInServer server;
    private final Map<String, Integer> impressions = new HashMap<>();

    public NewsHandler(StandInServer server) {
        this.server = server;
    }

    @Override
    public Response handle(StandInServer.Recorded request) throws IOException {
        String path = request.path;
        try {
            if (path.startsWith("/news/feeds/")) {
                File file = new File(server.dataDir(), path);
                if (!file.isFile()) {
                    return server.serveFile(request);
                }
                JSONObject feed = new JSONObject(new String(server.read(file), StandardCharsets.UTF_8));
                addContentHashes(feed.optJSONArray("articles"));
                return serveJson(request, feed);
            }
            if (path.startsWith("/news/articles/")) {
                JSONObject article = article(path.substring("/news/articles/".length()));
                return article == null ? StandInServer.text(Response.Status.NOT_FOUND, "no such article") : serveJson(request, article);
            }
            if (path.startsWith("/news/impressions/")) {
                String publisherId = path.substring("/news/impressions/".length());
                synchronized (impressions) {
                    impressions.merge(publisherId, 1, Integer::sum);
                    return StandInServer.json(Response.Status.OK, new JSONObject().put(publisherId, impressions.get(publisherId)).toString());
                }
            }
            if (path.equals("/news/search")) {
                String query = String.valueOf(request.params.get("q")).toLowerCase(Locale.ROOT).trim();
                JSONArray found = new JSONArray();
                for (String publisherId : publisherIds()) {
                    JSONObject article = article(publisherId);
                    if (!query.isEmpty() && article.optString("title").toLowerCase(Locale.ROOT).contains(query)) {
                        found.put(feedItem(article));
                    }
                }
                return serveJson(request, feed("Search", found));
            }
            if (path.equals("/news/saved.json")) {
                Claims claims = server.tokens.verify(request.bearerToken());
                if (claims == null || claims.getSubject() == null) {
                    return StandInServer.text(Response.Status.UNAUTHORIZED, "sign in first");
                }
                JSONArray saved = new JSONArray();
                for (String publisherId : server.lists.itemIds(claims.getSubject(), "saved-articles")) {
                    JSONObject article = article(publisherId);
                    if (article != null) {
                        saved.put(feedItem(article));
                    }
                }
                return serveJson(request, feed("Saved", saved));
            }
            return server.serveFile(request);
        } catch (JSONException e) {
            return StandInServer.text(Response.Status.INTERNAL_ERROR, String.valueOf(e));
        }
    }

    private Response serveJson(StandInServer.Recorded request, JSONObject json) {
        return server.serveBytes(request, json.toString().getBytes(StandardCharsets.UTF_8), "application/json");
    }

    private List<String> publisherIds() {
        String[] names = new File(server.dataDir(), "news/articles").list((dir, name) -> name.endsWith(".json"));
        String[] ids = names == null ? new String[0] : names;
        for (int i = 0; i < ids.length; i++) {
            ids[i] = ids[i].substring(0, ids[i].length() - ".json".length());
        }
        Arrays.sort(ids);
        return Arrays.asList(ids);
    }

    /** How many impressions an article's beacon has counted. */
    public int impressions(String publisherId) {
        synchronized (impressions) {
            return impressions.getOrDefault(publisherId, 0);
        }
    }

    /** The article with its current content hash, or null when there is none. */
    private JSONObject article(String publisherId) throws IOException, JSONException {
        File file = new File(server.dataDir(), "news/articles/" + publisherId + ".json");
        if (publisherId.contains("/") || !file.isFile()) {
            return null;
        }
        byte[] text = server.read(file);
        return new JSONObject(new String(text, StandardCharsets.UTF_8)).put("content_hash", hash(text));
    }

    private void addContentHashes(JSONArray items) throws IOException, JSONException {
        for (int i = 0; items != null && i < items.length(); i++) {
            JSONObject item = items.getJSONObject(i);
            JSONObject article = article(item.optString("publisher_id"));
            if (article != null) {
                item.put("content_hash", article.getString("content_hash"));
            }
            addContentHashes(item.optJSONArray("children"));
        }
    }

    private static JSONObject feedItem(JSONObject article) throws JSONException {
        JSONObject item = new JSONObject().put("list_layout_style", "small");
        for (String key : new String[]{"id", "publisher_id", "content_hash", "title", "date", "photos"}) {
            item.putOpt(key, article.opt(key));
        }
        return item;
    }

    private static JSONObject feed(String name, JSONArray articles) throws JSONException {
        return new JSONObject().put("section", new JSONObject().put("name", name)).put("articles", articles);
    }

    private static String hash(byte[] data) {
        try {
            return String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(data)));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
