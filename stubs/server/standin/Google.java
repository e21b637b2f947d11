package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;

import standin.StandInServer.Req;

import static standin.StandInServer.obj;

/**
 * Stands in for Google's web APIs at https://maps.googleapis.com: reverse geocoding
 * (/maps/api/geocode/json?latlng=) answers with the spot's plus code, or with no result in a
 * remote area (StandInServer.remote), and the time zone
 * (/maps/api/timezone/json?location=&timestamp=) is derived from the longitude.
 */
final class Google {
    private static final String DIGITS = "23456789CFGHJMPQRVWX";

    private Google() {
    }

    static JsonElement handle(StandInServer s, Req req) {
        boolean geocode = req.path.equals("/maps/api/geocode/json");
        if (!geocode && !req.path.equals("/maps/api/timezone/json")) {
            throw StandInServer.notFound(req);
        }
        String key = req.query.get("key");
        // Any non-empty key passes here, whereas Google also answers REQUEST_DENIED for an invalid
        // key.
        if (key == null || key.isEmpty()) {
            return obj("error_message", "You must use an API key to authenticate each request.",
                    "results", new JsonArray(), "status", "REQUEST_DENIED");
        }
        double[] at = latLng(req.query.get(geocode ? "latlng" : "location"));
        if (at == null || !geocode && !String.valueOf(req.query.get("timestamp")).matches("[0-9]+")) {
            return obj("results", new JsonArray(), "status", "INVALID_REQUEST");
        }
        if (!geocode) {
            int hours = (int) Math.round(at[1] / 15);
            // dstOffset is always 0 and the timestamp need only be digits, unlike Google, which
            // applies daylight saving for that timestamp.
            return obj("dstOffset", 0, "rawOffset", hours * 3600, "status", "OK",
                    "timeZoneId", "Etc/GMT" + (hours == 0 ? "" : hours > 0 ? "-" + hours : "+" + -hours),
                    "timeZoneName", String.format("GMT%s%02d:00", hours < 0 ? "-" : "+", Math.abs(hours)));
        }
        // The result holds only the plus code, with no street address components.
        String code = plusCode(at[0], at[1]);
        synchronized (s.remote) {
            if (s.remote.stream().anyMatch(code::startsWith)) {
                return obj("results", new JsonArray(), "status", "ZERO_RESULTS");
            }
        }
        JsonArray types = new JsonArray();
        types.add("plus_code");
        JsonArray parts = new JsonArray();
        parts.add(obj("long_name", code, "short_name", code, "types", types));
        JsonArray results = new JsonArray();
        results.add(obj("address_components", parts, "formatted_address", code, "plus_code", obj("global_code", code), "types", types,
                "geometry", obj("location", obj("lat", at[0], "lng", at[1]), "location_type", "GEOMETRIC_CENTER")));
        return obj("results", results, "status", "OK");
    }

    private static double[] latLng(String text) {
        try {
            String[] parts = text.split(",");
            double lat = Double.parseDouble(parts[0].trim());
            double lng = Double.parseDouble(parts[1].trim());
            return parts.length == 2 && Math.abs(lat) <= 90 && Math.abs(lng) <= 180 ? new double[] {lat, lng} : null;
        } catch (RuntimeException e) {
            return null;
        }
    }

    /** The 10-digit Open Location Code of a point, e.g. 8Q98JV6C+CX. */
    static String plusCode(double lat, double lng) {
        long la = Math.min((long) Math.floor((lat + 90) * 8000), 180 * 8000 - 1);
        long lo = Math.floorMod((long) Math.floor((lng + 180) * 8000), 360 * 8000);
        StringBuilder code = new StringBuilder();
        for (long unit = 160000; unit >= 1; unit /= 20) {
            code.append(DIGITS.charAt((int) (la / unit))).append(DIGITS.charAt((int) (lo / unit)));
            la %= unit;
            lo %= unit;
            if (unit == 20) {
                code.append('+');
            }
        }
        return code.toString();
    }
}
