/*
 * Stand-in for the push registration endpoint of the maker's servers: the app POSTs a JSON body
 * to the registration URL of its push configuration (PushNotificationRegisterer). A body with
 * topics registers its firebase_registration_id for them; one with an empty topic list (the app's
 * deregistration) removes it. Answers 200 with the stored registration. Install it on the
 * stand-in server with server.handle(path, new PushRegistrations()).
 */
package standin;

import fi.iki.elonen.NanoHTTPD;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class PushRegistrations implements StandInServer.Handler {
    /** Current registrations by token: the last body the app sent for it. */
    private final Map<String, JSONObject> registrations = Collections.synchronizedMap(new LinkedHashMap<>());

    @Override
    public NanoHTTPD.Response handle(StandInServer.Recorded request) {
        if (!"POST".equals(request.method)) {
            return NanoHTTPD.newFixedLengthResponse(NanoHTTPD.Response.Status.METHOD_NOT_ALLOWED,
                    NanoHTTPD.MIME_PLAINTEXT, "POST a registration");
        }
        try {
            JSONObject body = new JSONObject(request.body);
            String token = body.getString("firebase_registration_id");
            body.getString("app_id");
            if (body.getJSONArray("topics").length() == 0) {
                registrations.remove(token);
            } else {
                registrations.put(token, body);
            }
            return NanoHTTPD.newFixedLengthResponse(NanoHTTPD.Response.Status.OK, "application/json", body.toString());
        } catch (JSONException e) {
            return NanoHTTPD.newFixedLengthResponse(NanoHTTPD.Response.Status.BAD_REQUEST,
                    NanoHTTPD.MIME_PLAINTEXT, String.valueOf(e));
        }
    }

    /** The registration stored for a token, or null. */
    public JSONObject registration(String token) {
        return registrations.get(token);
    }
}
