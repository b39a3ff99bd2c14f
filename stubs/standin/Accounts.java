/*
 * Stand-in for the account store of the maker's servers: the accounts and the entitlements that
 * each store product grants, read from data/accounts.json
 * ({"users": [{"username", "password", "sub", "name", "entitlements": [...]}],
 *   "products": {"<product id>": ["<entitlement>", ...]}}).
 */
package standin;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

public class Accounts {
    private final StandInServer server;

    public Accounts(StandInServer server) {
        this.server = server;
    }

    private JSONObject load() throws IOException, JSONException {
        File file = new File(server.dataDir(), "accounts.json");
        return new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
    }

    /** The account with this user name and password, or null. */
    public JSONObject signIn(String username, String password) throws IOException, JSONException {
        JSONArray users = load().getJSONArray("users");
        for (int i = 0; i < users.length(); i++) {
            JSONObject user = users.getJSONObject(i);
            if (user.getString("username").equals(username) && user.getString("password").equals(password)) {
                return user;
            }
        }
        return null;
    }

    /** The account whose "sub" this is, or null. */
    public JSONObject bySub(String sub) throws IOException, JSONException {
        JSONArray users = load().getJSONArray("users");
        for (int i = 0; i < users.length(); i++) {
            if (users.getJSONObject(i).getString("sub").equals(sub)) {
                return users.getJSONObject(i);
            }
        }
        return null;
    }

    /** The entitlements that a product grants (none for an unknown product). */
    public List<String> productEntitlements(String productId) throws IOException, JSONException {
        JSONArray granted = load().getJSONObject("products").optJSONArray(productId);
        return strings(granted);
    }

    static List<String> strings(JSONArray array) throws JSONException {
        List<String> list = new ArrayList<>();
        for (int i = 0; array != null && i < array.length(); i++) {
            list.add(array.getString(i));
        }
        return list;
    }
}
