package standin;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import standin.StandInServer.Answer;
import standin.StandInServer.Req;

import static standin.StandInServer.fail;
import static standin.StandInServer.obj;

/**
 * Stands in for Philips Hue: the remote OAuth authorize page, and each user's Hue bridge with
 * lights of different models and two groups ("0" means all lights, as on a real bridge).
 */
public class Hue {
    private final StandInServer s;
    private final Set<String> used = new HashSet<>();

    Hue(StandInServer s) {
        this.s = s;
    }

    /** GET /oauth2/auth?...&state=S&redirect_uri=U: access is granted at once, 302 to U?code=C&state=S. */
    JsonElement authorize(Req req) {
        String redirect = req.query.get("redirect_uri");
        if (redirect == null || redirect.isEmpty()) {
            throw fail(400, "redirect_uri is required");
        }
        String code = StandInServer.random("ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789", 8);
        s.hueCodes.add(code);
        String state = req.query.get("state");
        throw new Answer(302, (JsonElement) null, redirect + (redirect.contains("?") ? "&" : "?") + "code=" + code
                + (state == null ? "" : "&state=" + URLEncoder.encode(state, StandardCharsets.UTF_8)));
    }

    /** True once for each code that the authorize page issued. */
    boolean redeem(String code) {
        return s.hueCodes.contains(code) && used.add(code);
    }

    private static JsonArray xy() {
        JsonArray xy = new JsonArray();
        xy.add(0.4573);
        xy.add(0.41);
        return xy;
    }

    public static class Light {
        public final String type, name, modelid;
        public final JsonObject state = obj("on", false, "bri", 254, "xy", xy(), "reachable", true);

        Light(String type, String name, String modelid, boolean ct) {
            this.type = type;
            this.name = name;
            this.modelid = modelid;
            if (ct) {
                state.addProperty("ct", 366);
            }
        }
    }

    public static class Group {
        public final String name;
        public final List<String> lights;
        public final JsonObject action = obj("on", false, "bri", 254, "ct", 366, "xy", xy());

        Group(String name, String... lights) {
            this.name = name;
            this.lights = Arrays.asList(lights);
        }
    }

    /**
     * A Hue bridge: each light and group keeps the last state it was sent. Once the account owner
     * revokes the app's access, calls through the link are refused until a new code links it.
     */
    public static class Bridge {
        public boolean revoked;
        public final Map<String, Light> lights = Collections.synchronizedMap(new LinkedHashMap<>());
        public final Map<String, Group> groups = Collections.synchronizedMap(new LinkedHashMap<>());
        private final Group all = new Group("All lights", "1", "2", "3");

        public Bridge() {
            lights.put("1", new Light("Extended color light", "Hue color lamp", "LCT001", true));
            lights.put("2", new Light("Color light", "Hue iris", "LLC010", false));
            lights.put("3", new Light("Extended color light", "Hue lightstrip plus", "LST002", true));
            groups.put("1", new Group("Bedroom", "1", "2"));
            groups.put("2", new Group("Living room", "3"));
        }

        JsonObject json() {
            JsonObject lightsOut = new JsonObject();
            lights.forEach((id, l) -> lightsOut.add(id, obj("type", l.type, "name", l.name, "modelid", l.modelid, "state", l.state)));
            JsonObject groupsOut = new JsonObject();
            groups.forEach((id, g) -> groupsOut.add(id, obj("name", g.name, "lights", new Gson().toJsonTree(g.lights), "action", g.action)));
            return obj("lights", lightsOut, "groups", groupsOut);
        }

        /** Sets a light's state; the bridge's answer per parameter, or null for an unknown light. */
        public JsonArray setLight(String id, JsonObject body) {
            Light light = lights.get(id);
            return light == null ? null : apply("/lights/" + id + "/state/", light.state, body);
        }

        /** Sets a group's action and its lights' state; null for an unknown group. */
        public JsonArray setGroup(String id, JsonObject body) {
            Group group = "0".equals(id) ? all : groups.get(id);
            if (group != null) {
                group.lights.forEach(light -> apply("", lights.get(light).state, body));
            }
            return group == null ? null : apply("/groups/" + id + "/action/", group.action, body);
        }

        /** Applies each known parameter with a valid value, as a bridge does: {"success":...} or {"error":...} each. */
        private static JsonArray apply(String address, JsonObject state, JsonObject body) {
            JsonArray out = new JsonArray();
            for (Map.Entry<String, JsonElement> e : body.entrySet()) {
                String key = e.getKey();
                JsonElement v = e.getValue();
                if (state.has(key) && !key.equals("reachable") && valid(key, v)) {
                    state.add(key, v);
                    out.add(obj("success", obj(address + key, v)));
                } else {
                    out.add(obj("error", obj("type", state.has(key) ? 7 : 6, "address", address + key,
                            "description", state.has(key) ? "invalid value, " + v + ", for parameter, " + key : "parameter, " + key + ", not available")));
                }
            }
            return out;
        }

        private static boolean valid(String key, JsonElement v) {
            if (key.equals("xy")) {
                JsonArray xy = v.isJsonArray() ? v.getAsJsonArray() : new JsonArray();
                return xy.size() == 2 && within(xy.get(0), 0, 1) && within(xy.get(1), 0, 1);
            } else if (key.equals("on")) {
                return v.isJsonPrimitive() && v.getAsJsonPrimitive().isBoolean();
            }
            return key.equals("bri") ? within(v, 1, 254) : within(v, 153, 500);
        }

        private static boolean within(JsonElement v, double min, double max) {
            return v.isJsonPrimitive() && v.getAsJsonPrimitive().isNumber() && v.getAsDouble() >= min && v.getAsDouble() <= max;
        }
    }
}
