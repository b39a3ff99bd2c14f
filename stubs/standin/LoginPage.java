/*
 * Stand-in for the web login page of the maker's servers. GET shows a sign-in form; POST with the
 * form's username and password checks them against the accounts (data/accounts.json) and, when
 * they match, redirects (303) to the app's login link, maggiolibrary://login?token=<JWT> (the
 * app's m_login_url_scheme; a "redirect_uri" parameter names another), where the JWT names the
 * account in "sub" and holds its entitlements. Wrong credentials show the form again with 401.
 * POST login/token (the asset pack's sign-in page) answers the same sign-in as JSON,
 * {"token", "sub", "email", "name"}, or 401.
 */
package standin;

import fi.iki.elonen.NanoHTTPD;
import fi.iki.elonen.NanoHTTPD.Response;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.net.URLEncoder;

public class LoginPage implements StandInServer.Handler {
    public static final String DEFAULT_REDIRECT = "maggiolibrary://login";

    private final StandInServer server;
    private final Accounts accounts;

    public LoginPage(StandInServer server) {
        this.server = server;
        this.accounts = new Accounts(server);
    }

    @Override
    public Response handle(StandInServer.Recorded request) throws IOException {
        String redirect = request.params.containsKey("redirect_uri") ? request.params.get("redirect_uri") : DEFAULT_REDIRECT;
        if (!"POST".equals(request.method)) {
            return page(Response.Status.OK, redirect, "");
        }
        try {
            JSONObject account = accounts.signIn(String.valueOf(request.params.get("username")), String.valueOf(request.params.get("password")));
            if (request.path.equals("/login/token")) {
                Response answer = account == null ? StandInServer.text(Response.Status.UNAUTHORIZED, "wrong user name or password")
                        : StandInServer.json(Response.Status.OK, new JSONObject()
                                .put("token", server.tokens.issue(account.getString("sub"), Accounts.strings(account.optJSONArray("entitlements"))))
                                .put("sub", account.getString("sub"))
                                .put("email", account.optString("email"))
                                .put("name", account.optString("name"))
                                .toString());
                // The page comes from the app's own local server, another origin.
                answer.addHeader("Access-Control-Allow-Origin", "*");
                return answer;
            }
            if (account == null) {
                return page(Response.Status.UNAUTHORIZED, redirect, "<p id=\"error\">Wrong user name or password.</p>");
            }
            String token = server.tokens.issue(account.getString("sub"), Accounts.strings(account.optJSONArray("entitlements")));
            Response response = NanoHTTPD.newFixedLengthResponse(Response.Status.REDIRECT_SEE_OTHER, NanoHTTPD.MIME_HTML, "");
            response.addHeader("Location", redirect + "?token=" + URLEncoder.encode(token, "UTF-8"));
            return response;
        } catch (JSONException e) {
            return StandInServer.text(Response.Status.INTERNAL_ERROR, String.valueOf(e));
        }
    }

    private static Response page(Response.Status status, String redirect, String message) throws IOException {
        String html = "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>Sign in</title></head><body>"
                + "<h1>Sign in</h1>" + message
                + "<form method=\"post\" action=\"/login?redirect_uri=" + URLEncoder.encode(redirect, "UTF-8") + "\">"
                + "<label>User name <input name=\"username\" autocomplete=\"username\"></label>"
                + "<label>Password <input name=\"password\" type=\"password\" autocomplete=\"current-password\"></label>"
                + "<button type=\"submit\">Sign in</button></form></body></html>";
        return NanoHTTPD.newFixedLengthResponse(status, NanoHTTPD.MIME_HTML, html);
    }
}
