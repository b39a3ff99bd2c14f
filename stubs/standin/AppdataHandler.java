/*
 * Stand-in for the appdata server of the maker's ad SDK (R.string.richie_appdata_url, here
 * <server>/appdata/). GET v1/<app id>/user-token gives {"token": "<new id>"}: a fresh user token
 * for each request, as the SDK asks once and keeps it. Every other path (e.g.
 * v1/<app id>/ad-selector.json) is the data file under data/appdata, with its ETag.
 */
package standin;

import fi.iki.elonen.NanoHTTPD.Response;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.util.UUID;

public class AppdataHandler implements StandInServer.Handler {
    private final StandInServer server;

    public AppdataHandler(StandInServer server) {
        this.server = server;
    }

    @Override
    public Response handle(StandInServer.Recorded request) throws IOException {
        String[] parts = request.path.split("/");
        // "", "appdata", "v1", "<app id>", "user-token"
        if (parts.length == 5 && parts[2].equals("v1") && parts[4].equals("user-token")) {
            try {
                return StandInServer.json(Response.Status.OK, new JSONObject().put("token", UUID.randomUUID().toString()).toString());
            } catch (JSONException e) {
                return StandInServer.text(Response.Status.INTERNAL_ERROR, String.valueOf(e));
            }
        }
        return server.serveFile(request);
    }
}
