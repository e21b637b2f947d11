package standin;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import standin.StandInServer.Answer;
import standin.StandInServer.Req;

import static standin.StandInServer.obj;
import static standin.StandInServer.objOf;
import static standin.StandInServer.str;

/**
 * Stands in for Amazon Pinpoint's REST API as the Android SDK calls it: PutEvents
 * (POST /v1/apps/{appId}/events; each event is recorded) and UpdateEndpoint
 * (PUT /v1/apps/{appId}/endpoints/{endpointId}).
 */
public final class Pinpoint {
    /** One recorded event. */
    public static class Event {
        public final String type;
        public final Map<String, String> attributes = new LinkedHashMap<>();

        Event(String type) {
            this.type = type;
        }

        @Override
        public String toString() {
            return type + attributes;
        }
    }

    private Pinpoint() {
    }

    static JsonElement handle(StandInServer s, Req req) {
        // The app id in p[0] is never checked, so any id is accepted, whereas Amazon Pinpoint
        // answers an unknown app with NotFoundException.
        String[] p = req.path.substring("/v1/apps/".length()).split("/");
        if (p.length == 3 && p[1].equals("endpoints") && req.method.equals("PUT")) {
            // The endpoint body is only parsed and then dropped, unlike Amazon Pinpoint, which
            // creates or updates the endpoint.
            req.json();
            throw new Answer(202, obj("Message", "Accepted", "RequestID", UUID.randomUUID()), null);
        } else if (p.length != 2 || !p[1].equals("events") || !req.method.equals("POST")) {
            throw StandInServer.notFound(req);
        }
        JsonObject batch = objOf(req.json(), "BatchItem");
        if (batch == null) {
            throw new Answer(400, "BadRequestException", "BatchItem is required");
        }
        JsonObject results = new JsonObject();
        for (Map.Entry<String, JsonElement> item : batch.entrySet()) {
            JsonObject accepted = new JsonObject();
            JsonObject events = objOf(item.getValue().getAsJsonObject(), "Events");
            for (Map.Entry<String, JsonElement> e : events == null ? new JsonObject().entrySet() : events.entrySet()) {
                JsonObject in = e.getValue().getAsJsonObject();
                Event event = new Event(str(in, "EventType"));
                JsonObject attributes = objOf(in, "Attributes");
                if (attributes != null) {
                    attributes.entrySet().forEach(a -> event.attributes.put(a.getKey(), a.getValue().getAsString()));
                }
                s.events.add(event);
                accepted.add(e.getKey(), obj("Message", "Accepted", "StatusCode", 202));
            }
            results.add(item.getKey(), obj("EndpointItemResponse", obj("Message", "Accepted", "StatusCode", 202),
                    "EventsItemResponse", accepted));
        }
        return obj("Results", results);
    }
}
