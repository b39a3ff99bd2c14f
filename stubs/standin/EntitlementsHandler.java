/*
 * Stand-in for the entitlements endpoint of the maker's servers (the app config's
 * "entitlements_url"). The app POSTs with "Authorization: Bearer <token>" when it holds a token
 * and, when it has store purchases, the body {"inAppPurchases": [...], "subscriptions": [...]}.
 * The answer is {"token": a new JWT, "analytics_data": {...}} whose entitlements are computed from
 * the signed-in account (the token's "sub", or the user name and password of an
 * "Authorization: Basic" header) and the purchases the store has confirmed. A token this server
 * did not sign, an expired one, one of an unknown account or wrong credentials get 401 with
 * "richie-logout: 1". No purchase is confirmed here: the store stand-in answers unpaid, and only a
 * test's own call (confirmPurchase) confirms one.
 */
package standin;

import fi.iki.elonen.NanoHTTPD;
import fi.iki.elonen.NanoHTTPD.Response;
import io.jsonwebtoken.Claims;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.TreeSet;

public class EntitlementsHandler implements StandInServer.Handler {
    private final StandInServer server;
    private final Accounts accounts;
    private final Set<String> confirmedPurchaseTokens = Collections.synchronizedSet(new HashSet<>());

    public EntitlementsHandler(StandInServer server) {
        this.server = server;
        this.accounts = new Accounts(server);
    }

    /** For a test's own purchase: the store has confirmed the purchase with this token. */
    public void confirmPurchase(String purchaseToken) {
        confirmedPurchaseTokens.add(purchaseToken);
    }

    @Override
    public Response handle(StandInServer.Recorded request) throws IOException {
        if (!"POST".equals(request.method) && !"GET".equals(request.method)) {
            return StandInServer.text(Response.Status.METHOD_NOT_ALLOWED, request.method);
        }
        try {
            Set<String> entitlements = new TreeSet<>();
            String sub = null;
            String token = request.bearerToken();
            String authorization = String.valueOf(request.headers.get("authorization"));
            if (authorization.startsWith("Basic ")) {
                String[] credentials = new String(Base64.getDecoder().decode(authorization.substring(6).trim()), StandardCharsets.UTF_8).split(":", 2);
                JSONObject account = credentials.length == 2 ? accounts.signIn(credentials[0], credentials[1]) : null;
                if (account == null) {
                    return logout("wrong user name or password");
                }
                sub = account.getString("sub");
                entitlements.addAll(Accounts.strings(account.optJSONArray("entitlements")));
            } else if (token != null) {
                Claims claims = server.tokens.verify(token);
                JSONObject account = claims == null || claims.getSubject() == null ? null : accounts.bySub(claims.getSubject());
                if (claims == null || (claims.getSubject() != null && account == null)) {
                    return logout("invalid token");
                }
                if (account != null) {
                    sub = account.getString("sub");
                    entitlements.addAll(Accounts.strings(account.optJSONArray("entitlements")));
                }
            }
            JSONObject body = request.body.trim().isEmpty() ? new JSONObject() : new JSONObject(request.body);
            int confirmed = addPurchases(body.optJSONArray("inAppPurchases"), entitlements)
                    + addPurchases(body.optJSONArray("subscriptions"), entitlements);
            JSONObject analytics = new JSONObject()
                    .put("access_level", entitlements.isEmpty() ? "free" : "entitled")
                    .put("signed_in", sub != null)
                    .put("confirmed_purchases", confirmed);
            return StandInServer.json(Response.Status.OK, new JSONObject()
                    .put("token", server.tokens.issue(sub, entitlements))
                    .put("analytics_data", analytics)
                    .toString());
        } catch (JSONException e) {
            return StandInServer.text(Response.Status.BAD_REQUEST, String.valueOf(e));
        }
    }

    private static Response logout(String reason) {
        Response response = StandInServer.text(Response.Status.UNAUTHORIZED, reason);
        response.addHeader("richie-logout", "1");
        return response;
    }

    /** Adds the entitlements of the confirmed purchases; returns how many were confirmed. */
    private int addPurchases(JSONArray purchases, Set<String> entitlements) throws IOException, JSONException {
        int confirmed = 0;
        for (int i = 0; purchases != null && i < purchases.length(); i++) {
            JSONObject purchase = purchases.getJSONObject(i);
            if (confirmedPurchaseTokens.contains(purchase.optString("purchaseToken"))) {
                entitlements.addAll(accounts.productEntitlements(purchase.getString("productId")));
                confirmed++;
            }
        }
        return confirmed;
    }
}
