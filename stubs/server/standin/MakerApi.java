package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import standin.StandInServer.Req;
import standin.StandInServer.User;

import static standin.StandInServer.fail;
import static standin.StandInServer.obj;
import static standin.StandInServer.objOf;
import static standin.StandInServer.str;

/**
 * Stands in for the maker's REST API behind API Gateway (/users, /alarms, /beds, /windows, /hue,
 * /verification) and for the beds and windows it drives. The caller is the user whose Cognito
 * access key signed the request (SigV4); /verification also serves guests. A device belongs to
 * one account: registering one that another account holds is refused with 409.
 */
public class MakerApi {
    static final List<String> BED_STATES = Arrays.asList("flat", "zg", "memoryA", "memoryB", "headUp", "headDown", "footUp", "footDown", "stop");
    static final List<String> WINDOW_STATES = Arrays.asList("up", "down", "stop");

    private final StandInServer s;

    /** A bed or window: it keeps the last state it was sent. */
    public static class Device {
        public final String id;
        public final boolean bed;
        public String type, name, state, ssid;
        public JsonObject timezone, geocode, blinkup;

        public Device(String id, boolean bed) {
            this.id = id;
            this.bed = bed;
        }

        JsonObject json() {
            return obj(bed ? "bedId" : "windowId", id, "type", type, "name", name, "state", state,
                    "timezone", timezone, "geocode", geocode, "blinkup", blinkup);
        }
    }

    MakerApi(StandInServer s) {
        this.s = s;
    }

    JsonElement handle(Req req) {
        String[] p = req.path.substring("/api/".length()).split("/");
        User user = caller(req);
        JsonElement out = null;
        if (p[0].equals("verification") && p.length == 1) {
            out = verification(req);
        } else if (user == null) {
            throw fail(403, "Forbidden");
        } else if (p[0].equals("users") && p.length > 1 && p[1].equals("me")) {
            out = me(req, user, p);
        } else if (p[0].equals("alarms")) {
            out = alarms(req, user, p);
        } else if (p[0].equals("beds") || p[0].equals("windows")) {
            out = devices(req, user, p, p[0].equals("beds"));
        } else if (p[0].equals("hue")) {
            out = hue(req, user, p);
        }
        if (out == null) {
            throw StandInServer.notFound(req);
        }
        return out;
    }

    /** The user whose access key signed the request (Authorization: ... Credential=AKID/...), or null. */
    private User caller(Req req) {
        // Only the access key id after Credential= and the session token are checked here, and the
        // SigV4 signature itself is never verified; a request with no X-Amz-Security-Token also
        // passes. API Gateway with IAM authorization rejects both a signature that does not match
        // and temporary credentials sent without their token.
        String auth = String.valueOf(req.header("Authorization"));
        int at = auth.indexOf("Credential=");
        String[] key = at < 0 ? null : s.cognito.keys.get(auth.substring(at + 11).split("/")[0]);
        String token = req.header("X-Amz-Security-Token");
        return key == null || token != null && !token.equals(key[2]) ? null : s.users.get(key[1]);
    }

    private static String phone(Req req) {
        String phone = str(req.json(), "phone");
        if (phone == null || !phone.matches("\\+?[0-9]{8,15}")) {
            throw fail(400, "a valid phone is required");
        }
        return phone;
    }

    private JsonElement verification(Req req) {
        if (req.method.equals("POST")) {
            String code = StandInServer.digits(6);
            s.sms.put(phone(req), code);
            return obj("code", code);
        } else if (req.method.equals("GET")) {
            JsonArray found = new JsonArray();
            synchronized (s.users) {
                s.users.values().stream().filter(u -> String.valueOf(req.query.get("phone")).equals(u.attributes.get("phone_number")))
                        .forEach(u -> found.add(obj("Username", u.username)));
            }
            return obj("Users", found);
        }
        return null;
    }

    private JsonElement me(Req req, User user, String[] p) {
        if (p.length == 2 && req.method.equals("GET")) {
            JsonObject hue = obj("enabled", user.hueEnabled, "claimedAt", user.hueClaimedAt);
            return obj("beds", list(user.beds), "windows", list(user.windows), "alarms", list(user.alarms), "hue", hue);
        } else if (p.length == 2 && req.method.equals("PUT")) {
            String phone = phone(req);
            user.attributes.put("phone_number", phone);
            user.attributes.put("phone_number_verified", "true");
            return obj("phone", phone);
        } else if (p.length == 3 && p[2].equals("notification") && req.method.matches("POST|DELETE")) {
            String token = str(req.json(), "token");
            if (token == null || token.isEmpty()) {
                throw fail(400, "token is required");
            }
            user.notificationCalls.add(req.method + " " + token);
            if (req.method.equals("POST")) {
                user.notificationTokens.add(token);
            } else {
                user.notificationTokens.remove(token);
            }
            return obj("token", token);
        }
        return null;
    }

    private static JsonArray list(Map<String, ?> items) {
        JsonArray out = new JsonArray();
        synchronized (items) {
            items.values().forEach(i -> out.add(i instanceof Device ? ((Device) i).json() : (JsonElement) i));
        }
        return out;
    }

    private JsonElement alarms(Req req, User user, String[] p) {
        if (p.length == 1 && req.method.equals("POST")) {
            JsonObject alarm = req.json();
            alarm.addProperty("alarmId", StandInServer.hex(12));
            if (str(alarm, "on") == null) {
                alarm.addProperty("on", true);
            }
            user.alarms.put(str(alarm, "alarmId"), check(alarm));
            return alarm;
        }
        JsonObject alarm = p.length == 2 ? user.alarms.get(p[1]) : null;
        if (alarm == null || req.method.equals("GET")) {
            return alarm;
        } else if (req.method.equals("PUT")) {
            JsonObject merged = alarm.deepCopy();
            req.json().entrySet().stream().filter(f -> !f.getKey().equals("alarmId") && !f.getValue().isJsonNull())
                    .forEach(f -> merged.add(f.getKey(), f.getValue()));
            user.alarms.put(p[1], check(merged));
            return merged;
        } else if (req.method.equals("DELETE")) {
            user.alarms.remove(p[1]);
            return obj("alarmId", p[1]);
        } else if (req.method.equals("POST")) {
            return obj("alarmId", p[1], "ran", run(user, objOf(alarm, "action")));
        }
        return null;
    }

    private static JsonObject check(JsonObject alarm) {
        JsonElement time = alarm.get("time");
        if (time == null || !time.isJsonPrimitive() || !time.getAsJsonPrimitive().isNumber() || time.getAsInt() < 0 || time.getAsInt() >= 86400) {
            throw fail(400, "time must be seconds after midnight");
        }
        JsonObject action = objOf(alarm, "action");
        if (action == null || objOf(action, "bed") == null && objOf(action, "hue") == null && objOf(action, "window") == null) {
            throw fail(400, "an alarm needs a bed, hue or window action");
        }
        return alarm;
    }

    /** Runs an alarm's actions on the user's devices; returns the kinds that were driven. */
    private JsonArray run(User user, JsonObject action) {
        JsonArray ran = new JsonArray();
        JsonObject bed = objOf(action, "bed");
        JsonObject window = objOf(action, "window");
        JsonObject light = objOf(action, "hue");
        Device d = bed == null ? null : user.beds.get(str(bed, "bedId"));
        if (d != null && BED_STATES.contains(str(bed, "state"))) {
            d.state = str(bed, "state");
            ran.add("bed");
        }
        d = window == null ? null : user.windows.get(str(window, "windowId"));
        if (d != null && WINDOW_STATES.contains(str(window, "state"))) {
            d.state = str(window, "state");
            ran.add("window");
        }
        if (light != null && user.hue != null && !user.hue.revoked && light.has("on")) {
            JsonObject on = obj("on", light.get("on"));
            String lightId = str(light, "lightId");
            if ((lightId != null ? user.hue.setLight(lightId, on) : user.hue.setGroup(str(light, "groupId"), on)) != null) {
                ran.add("hue");
            }
        }
        return ran;
    }

    private JsonElement devices(Req req, User user, String[] p, boolean bed) {
        Map<String, Device> devices = bed ? user.beds : user.windows;
        if (p.length == 1 && req.method.equals("POST")) {
            JsonObject in = req.json();
            Blinkup.Token flashed = s.blinkup.device(str(objOf(in, "blinkup"), "impeeId"));
            if (flashed == null || str(in, "type") == null || str(in, "name") == null) {
                throw fail(400, "a flashed device (blinkup.impeeId), type and name are required");
            }
            synchronized (s.users) {
                if (s.users.values().stream().anyMatch(u -> u != user && (bed ? u.beds : u.windows).containsKey(flashed.impeeId))) {
                    throw fail(409, "the device is registered to another account");
                }
            }
            Device device = new Device(flashed.impeeId, bed);
            device.type = str(in, "type");
            device.name = str(in, "name");
            device.timezone = objOf(in, "timezone");
            device.geocode = objOf(in, "geocode");
            device.blinkup = objOf(in, "blinkup");
            device.ssid = flashed.ssid;
            devices.put(device.id, device);
            return device.json();
        }
        Device device = p.length >= 2 ? devices.get(p[1]) : null;
        if (device == null || p.length > 3 || p.length == 3 && (!p[2].equals("networks") || !req.method.equals("GET"))) {
            return null;
        } else if (req.method.equals("GET")) {
            return p.length == 2 ? device.json() : networks(device);
        } else if (req.method.equals("PUT")) {
            JsonObject in = req.json();
            String state = str(in, "state");
            String name = str(in, "name");
            if (state != null && !(bed ? BED_STATES : WINDOW_STATES).contains(state) || "".equals(name) || state == null && name == null) {
                throw fail(400, "send a known state or a name");
            }
            device.state = state != null ? state : device.state;
            device.name = name != null ? name : device.name;
            return device.json();
        } else if (req.method.equals("DELETE")) {
            devices.remove(device.id);
            return obj(bed ? "bedId" : "windowId", device.id);
        }
        return null;
    }

    /** The network the device joined at BlinkUp, as the device reports it. */
    private static JsonArray networks(Device device) {
        int h = device.id.hashCode() & 0xffffff;
        JsonArray networks = new JsonArray();
        networks.add(obj("ssid", device.ssid, "ip", "192.168.0." + (2 + h % 250), "rssi", -35 - h % 40,
                "mac", String.format("0c:2a:69:%02x:%02x:%02x", h >> 16, h >> 8 & 255, h & 255)));
        return networks;
    }

    private JsonElement hue(Req req, User user, String[] p) {
        if (p.length == 1 && req.method.equals("POST")) {
            if (!s.hue.redeem(str(req.json(), "code"))) {
                throw fail(400, "invalid or used authorization code");
            }
            user.hue = user.hue == null ? new Hue.Bridge() : user.hue;
            user.hue.revoked = false;
            user.hueEnabled = true;
            user.hueClaimedAt = System.currentTimeMillis();
            return obj("enabled", true, "claimedAt", user.hueClaimedAt);
        } else if (user.hue == null || !user.hueEnabled) {
            throw fail(400, "Hue is not connected");
        } else if (user.hue.revoked) {
            throw fail(401, "the Hue account has revoked access");
        } else if (p.length == 1 && req.method.equals("GET")) {
            return user.hue.json();
        } else if (p.length == 4 && req.method.equals("PUT") && p[1].equals("lights") && p[3].equals("state")) {
            return user.hue.setLight(p[2], req.json());
        } else if (p.length == 4 && req.method.equals("PUT") && p[1].equals("groups") && p[3].equals("action")) {
            return user.hue.setGroup(p[2], req.json());
        }
        return null;
    }
}
