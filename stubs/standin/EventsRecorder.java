/*
 * Stand-in for an analytics collector: the maker's HTTP analytics endpoint (the app config's
 * analytics_configuration "url"; POST {"events": [...]}) or Parse.ly's (the "parsely" base URL's
 * "events"; POST of one event object). It keeps each event it receives, in order, and answers 200;
 * a body that is not the expected JSON gets 400.
 */
package standin;

import fi.iki.elonen.NanoHTTPD.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

public class EventsRecorder implements StandInServer.Handler {
    /** The key of the event array in a batch, or null when each request is one event. */
    private final String batchKey;
    private final List<JSONObject> events = new ArrayList<>();

    public EventsRecorder(String batchKey) {
        this.batchKey = batchKey;
    }

    /** The events received so far. */
    public synchronized List<JSONObject> events() {
        return new ArrayList<>(events);
    }

    @Override
    public synchronized Response handle(StandInServer.Recorded request) {
        if (!"POST".equals(request.method)) {
            return StandInServer.text(Response.Status.METHOD_NOT_ALLOWED, "POST events");
        }
        try {
            JSONObject body = new JSONObject(request.body);
            if (batchKey == null) {
                events.add(body);
            } else {
                JSONArray batch = body.getJSONArray(batchKey);
                for (int i = 0; i < batch.length(); i++) {
                    events.add(batch.getJSONObject(i));
                }
            }
            return StandInServer.json(Response.Status.OK, new JSONObject().put("received", events.size()).toString());
        } catch (JSONException e) {
            return StandInServer.text(Response.Status.BAD_REQUEST, String.valueOf(e));
        }
    }
}
