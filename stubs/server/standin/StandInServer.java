package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;

/**
 * Stands in for every outside service the app reaches: one HTTP server on 127.0.0.1, all state in
 * memory. Parts: Cognito (user and identity pools), MakerApi (the maker's API, beds, windows), Hue
 * (OAuth, bridges), Google (geocode, timezone), Blinkup (setup tokens, the device), Pinpoint.
 *
 * start() runs it once per JVM, installs the AndroidKeyStore stand-in and sets the system properties com.amazonaws.regions.RegionUtils
 * .fileOverride (cognito-idp and cognito-identity), cherish.api.url (the API base), cherish.google
 * .url (for https://maps.googleapis.com), cherish.blinkup.url (ends in /), cherish.pinpoint.url and
 * cherish.hue.url (GET /oauth2/auth).
 *
 * For tests: sms.get(phone or e-mail) is the last code sent there; users.get(name) is a pool user
 * or null, with attributes, beds and windows (MakerApi.Device: type, name, state, timezone,
 * geocode), alarms (alarmId -> JSON), hue (Hue.Bridge: lights and groups with their state JSON;
 * revoked makes the Hue calls answer 401), hueEnabled, notificationTokens and notificationCalls ("POST token" or "DELETE token", in
 * order); events are the Pinpoint events (type, attributes); hueCodes are the codes the Hue OAuth
 * page issued; blinkup.tokens are the setup tokens by id; remote are areas with no address
 * (plus-code prefixes, e.g. "832X" for 1° of the North Pacific), where reverse geocoding finds
 * ZERO_RESULTS.
 */
public class StandInServer {
    private static StandInServer running;
    static final SecureRandom RANDOM = new SecureRandom();

    public final int port;
    public final String base;
    public final Map<String, User> users = Collections.synchronizedMap(new LinkedHashMap<>());
    public final Map<String, String> sms = Collections.synchronizedMap(new HashMap<>());
    public final List<Pinpoint.Event> events = Collections.synchronizedList(new ArrayList<>());
    public final Set<String> hueCodes = Collections.synchronizedSet(new LinkedHashSet<>());
    public final Set<String> remote = Collections.synchronizedSet(new LinkedHashSet<>());
    public final Blinkup blinkup = new Blinkup(this);
    final Cognito cognito = new Cognito(this);
    final MakerApi api = new MakerApi(this);
    final Hue hue = new Hue(this);
    private final HttpServer http;

    /** A pool user and everything the maker's API keeps for them. */
    public static class User {
        public final String username;
        public final Map<String, String> attributes = Collections.synchronizedMap(new LinkedHashMap<>());
        public final Map<String, MakerApi.Device> beds = Collections.synchronizedMap(new LinkedHashMap<>());
        public final Map<String, MakerApi.Device> windows = Collections.synchronizedMap(new LinkedHashMap<>());
        public final Map<String, JsonObject> alarms = Collections.synchronizedMap(new LinkedHashMap<>());
        public final Set<String> notificationTokens = Collections.synchronizedSet(new LinkedHashSet<>());
        public final List<String> notificationCalls = Collections.synchronizedList(new ArrayList<>());
        public Hue.Bridge hue;
        public boolean hueEnabled;
        public Long hueClaimedAt;
        String salt, verifier;
        final Map<String, String> codes = new HashMap<>();

        User(String username) {
            this.username = username;
        }

        public String sub() {
            return attributes.get("sub");
        }
    }

    public static synchronized StandInServer start() {
        if (running == null) {
            AndroidKeyStore.install();
            try {
                running = new StandInServer();
            } catch (IOException | InterruptedException e) {
                throw new IllegalStateException("stand-in server did not start", e);
            }
        }
        return running;
    }

    private StandInServer() throws IOException, InterruptedException {
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        port = http.getAddress().getPort();
        base = "http://127.0.0.1:" + port;
        http.createContext("/", this::serve);
        http.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "stand-in");
            t.setDaemon(true);
            return t;
        }));
        // The dispatcher thread takes its daemon flag from the thread that starts it.
        Thread starter = new Thread(http::start);
        starter.setDaemon(true);
        starter.start();
        starter.join();

        // The SDK strips one scheme from Hostname, so "http://http://..." stays plain http.
        StringBuilder xml = new StringBuilder("<XmlFile><Regions><Region><Name>ap-northeast-2</Name><Domain>amazonaws.com</Domain>");
        for (String service : new String[] {"cognito-idp", "cognito-identity"}) {
            xml.append("<Endpoint><ServiceName>").append(service).append("</ServiceName><Http>true</Http><Https>true</Https>")
                    .append("<Hostname>http://").append(base).append("</Hostname></Endpoint>");
        }
        File regions = File.createTempFile("standin-regions", ".xml");
        regions.deleteOnExit();
        Files.write(regions.toPath(), xml.append("</Region></Regions></XmlFile>").toString().getBytes(StandardCharsets.UTF_8));
        System.setProperty("com.amazonaws.regions.RegionUtils.fileOverride", regions.getAbsolutePath());
        System.setProperty("cherish.api.url", base + "/api");
        System.setProperty("cherish.google.url", base);
        System.setProperty("cherish.blinkup.url", base + "/blinkup/");
        System.setProperty("cherish.pinpoint.url", base);
        System.setProperty("cherish.hue.url", base);
    }

    private void serve(HttpExchange exchange) throws IOException {
        Answer answer;
        try {
            Req req = new Req(exchange);
            synchronized (this) {
                answer = new Answer(200, route(req), null);
            }
        } catch (Answer f) {
            answer = f;
        } catch (RuntimeException e) {
            answer = fail(500, String.valueOf(e));
        }
        byte[] bytes = answer.body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        if (answer.location != null) {
            exchange.getResponseHeaders().set("Location", answer.location);
        }
        exchange.sendResponseHeaders(answer.status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private JsonElement route(Req req) {
        String target = req.header("X-Amz-Target");
        if (target != null) {
            return cognito.handle(target, req.json());
        } else if (req.path.startsWith("/api/")) {
            return api.handle(req);
        } else if (req.path.startsWith("/v1/apps/")) {
            return Pinpoint.handle(this, req);
        } else if (req.path.startsWith("/maps/api/")) {
            return Google.handle(this, req);
        } else if (req.path.startsWith("/blinkup/")) {
            return blinkup.handle(req);
        } else if (req.path.equals("/oauth2/auth")) {
            return hue.authorize(req);
        }
        throw notFound(req);
    }

    // ---- small shared helpers ----

    /** An object from name/value pairs; null values are left out. */
    static JsonObject obj(Object... pairs) {
        JsonObject o = new JsonObject();
        for (int i = 0; i < pairs.length; i += 2) {
            Object v = pairs[i + 1];
            if (v instanceof JsonElement) {
                o.add((String) pairs[i], (JsonElement) v);
            } else if (v instanceof Number) {
                o.addProperty((String) pairs[i], (Number) v);
            } else if (v instanceof Boolean) {
                o.addProperty((String) pairs[i], (Boolean) v);
            } else if (v != null) {
                o.addProperty((String) pairs[i], v.toString());
            }
        }
        return o;
    }

    /** The string member, or null when absent or JSON null. */
    static String str(JsonObject o, String name) {
        JsonElement e = o == null ? null : o.get(name);
        return e == null || e.isJsonNull() ? null : e.getAsString();
    }

    static JsonObject objOf(JsonObject o, String name) {
        JsonElement e = o == null ? null : o.get(name);
        return e != null && e.isJsonObject() ? e.getAsJsonObject() : null;
    }

    static JsonArray arrOf(JsonObject o, String name) {
        JsonElement e = o == null ? null : o.get(name);
        return e != null && e.isJsonArray() ? e.getAsJsonArray() : new JsonArray();
    }

    static String random(String alphabet, int length) {
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < length; i++) {
            b.append(alphabet.charAt(RANDOM.nextInt(alphabet.length())));
        }
        return b.toString();
    }

    static String hex(int length) {
        return random("0123456789abcdef", length);
    }

    static String digits(int length) {
        return random("0123456789", length);
    }

    /** An error answer {"message":...}, as the maker's API and the other web APIs give. */
    static Answer fail(int status, String message) {
        return new Answer(status, obj("message", message), null);
    }

    static Answer notFound(Req req) {
        return fail(404, "no such resource: " + req.method + " " + req.path);
    }

    /** One HTTP request, read in full. */
    static class Req {
        final String method, path, body;
        final Map<String, String> query = new HashMap<>();
        private final HttpExchange exchange;

        Req(HttpExchange exchange) throws IOException {
            this.exchange = exchange;
            method = exchange.getRequestMethod();
            path = exchange.getRequestURI().getPath().replaceAll("/{2,}", "/");
            String raw = exchange.getRequestURI().getRawQuery();
            for (String pair : raw == null ? new String[0] : raw.split("&")) {
                String[] kv = (pair + "=").split("=", 2);
                query.put(URLDecoder.decode(kv[0], "UTF-8"), URLDecoder.decode(kv[1].substring(0, kv[1].length() - 1), "UTF-8"));
            }
            body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        }

        String header(String name) {
            return exchange.getRequestHeaders().getFirst(name);
        }

        /** The body as a JSON object; an empty body is an empty object. */
        JsonObject json() {
            try {
                JsonElement e = new JsonParser().parse(body);
                if (e.isJsonObject() || e.isJsonNull()) {
                    return e.isJsonNull() ? new JsonObject() : e.getAsJsonObject();
                }
            } catch (RuntimeException e) {
                // answered below
            }
            throw new Answer(400, "SerializationException", "the body is not a JSON object");
        }
    }

    /** An answer other than a plain 200: an error {"__type":type,"message":...} (no __type when null), or a redirect. */
    static class Answer extends RuntimeException {
        final int status;
        final String body, location;

        Answer(int status, String type, String message) {
            this(status, obj("__type", type, "message", message), null);
        }

        Answer(int status, JsonElement body, String location) {
            super(status + " " + body, null, false, false);
            this.status = status;
            this.body = body == null ? "" : body.toString();
            this.location = location;
        }
    }
}
