/*
 * Keeps setup tokens in memory and ties each claimed one to a generated device id and agent URL,
 * which device() later looks up.
 */
package standin;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import standin.StandInServer.Req;

import static standin.StandInServer.fail;
import static standin.StandInServer.str;

/**
 * Stands in for the BlinkUp cloud's setup-token API (POST setup_tokens, GET setup_tokens/{id})
 * and for the new device itself: POST devices/flash is what the device does once it has read the
 * Wi-Fi settings off the flashing screen, and it claims the token.
 */
public class Blinkup {
    private static final DateTimeFormatter ISO = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").withZone(ZoneOffset.UTC);
    private final StandInServer s;
    public final Map<String, Token> tokens = Collections.synchronizedMap(new LinkedHashMap<>());

    public static class Token {
        public final String id, planId;
        public String ssid, impeeId, agentUrl;
        public Long claimedAt;

        Token(String id, String planId) {
            this.id = id;
            this.planId = planId;
        }

        JsonObject json() {
            JsonObject o = new JsonObject();
            o.addProperty("id", id);
            o.addProperty("plan_id", planId);
            o.addProperty("claimed_at", claimedAt == null ? null : ISO.format(Instant.ofEpochMilli(claimedAt)));
            o.addProperty("agent_url", agentUrl);
            o.addProperty("impee_id", impeeId);
            return o;
        }
    }

    Blinkup(StandInServer s) {
        this.s = s;
    }

    JsonElement handle(Req req) {
        String path = req.path.substring("/blinkup/".length());
        if (path.equals("devices/flash") && req.method.equals("POST")) {
            JsonObject in = req.json();
            Token token = tokens.get(String.valueOf(str(in, "token")));
            if (token == null) {
                throw fail(404, "unknown setup token");
            } else if (str(in, "plan_id") != null && !token.planId.equals(str(in, "plan_id"))) {
                throw fail(400, "plan_id does not match the setup token");
            }
            if (token.claimedAt == null) {
                token.ssid = str(in, "ssid");
                token.impeeId = StandInServer.hex(16);
                token.agentUrl = s.base + "/agent/" + StandInServer.hex(12);
                token.claimedAt = System.currentTimeMillis();
            }
            return token.json();
        }
        String auth = req.header("Authorization");
        // Only the Basic scheme is checked: any key value passes, whereas a real API key check
        // rejects an unknown key.
        if (auth == null || !auth.startsWith("Basic ")) {
            throw fail(401, "an API key is required");
        }
        if (path.equals("setup_tokens") && req.method.equals("POST")) {
            String plan = str(req.json(), "plan_id");
            Token token = new Token(StandInServer.hex(32), plan != null && !plan.isEmpty() ? plan : StandInServer.hex(16));
            tokens.put(token.id, token);
            return StandInServer.obj("id", token.id, "plan_id", token.planId);
        } else if (path.startsWith("setup_tokens/") && req.method.equals("GET")) {
            Token token = tokens.get(path.substring("setup_tokens/".length()));
            if (token == null) {
                throw fail(404, "unknown setup token");
            }
            return token.json();
        }
        throw StandInServer.notFound(req);
    }

    /** The claimed token of a flashed device, or null. */
    Token device(String impeeId) {
        synchronized (tokens) {
            for (Token t : tokens.values()) {
                if (t.impeeId != null && t.impeeId.equals(impeeId)) {
                    return t;
                }
            }
        }
        return null;
    }
}
