// A plain stand-in for the Google reverse-geocoding web service, for runs and tests. It is not the real
// service: it answers GET or POST <path>?latlng=<lat>,<lng>&key=<key> with the same JSON shape
// (results[].formatted_address, results[].address_components[].long_name/types), from a small table of
// places (Hanoi Hoan Kiem, Ho Chi Minh City District 1, Da Nang Hai Chau); a point within about 5 km of
// one gives that place, else ZERO_RESULTS; no key gives REQUEST_DENIED.
// Run: java stubs/miveren/geocode/GeocodeServer.java [--port 8090], then start the app with
//      -Dhlibs.geocode.url=http://127.0.0.1:8090/maps/api/geocode/json
package miveren.geocode;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;

public class GeocodeServer {
    // lat, lng, formatted address, then components as "types=long name" (types split by ',')
    private static final String[][] PLACES = {
            {"21.0285", "105.8542", "2 Le Thai To, Hang Trong, Hoan Kiem, Ha Noi, Vietnam", "street_number=2",
                    "route=Le Thai To", "sublocality_level_1,sublocality,political=Hang Trong",
                    "administrative_area_level_2,political=Hoan Kiem", "administrative_area_level_1,political=Ha Noi",
                    "country,political=Vietnam"},
            {"10.7769", "106.7009", "135 Nam Ky Khoi Nghia, Ben Thanh, District 1, Ho Chi Minh City, Vietnam",
                    "street_number=135", "route=Nam Ky Khoi Nghia", "sublocality_level_1,sublocality,political=Ben Thanh",
                    "administrative_area_level_2,political=District 1",
                    "administrative_area_level_1,political=Ho Chi Minh City", "country,political=Vietnam"},
            {"16.0544", "108.2022", "Hai Chau 1, Hai Chau, Da Nang, Vietnam", "route=Unnamed Road",
                    "sublocality_level_1,sublocality,political=Hai Chau 1",
                    "administrative_area_level_2,political=Hai Chau", "locality,political=Da Nang",
                    "country,political=Vietnam"},
    };

    private final HttpServer server;

    public GeocodeServer(String addr, int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(addr, port), 0);
        // The context "/" answers any path, while the Google geocoding service serves only its
        // geocode paths.
        server.createContext("/", this::handle);
        server.start();
    }

    public static GeocodeServer start(String addr, int port) throws IOException {
        return new GeocodeServer(addr, port);
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/maps/api/geocode/json";
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange ex) throws IOException {
        String latlng = null, key = null;
        String q = ex.getRequestURI().getRawQuery();
        for (String p : q == null ? new String[0] : q.split("&")) {
            String[] kv = p.split("=", 2);
            String v = kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : "";
            if (kv[0].equals("latlng")) latlng = v;
            if (kv[0].equals("key")) key = v;
        }
        String body;
        // Any non-empty key is accepted. The Google service also answers REQUEST_DENIED for a key
        // that is not valid.
        if (key == null || key.isEmpty()) {
            body = "{\"results\":[],\"status\":\"REQUEST_DENIED\",\"error_message\":\"You must use an API key.\"}";
        } else if (latlng == null || !latlng.matches("-?[\\d.]+,-?[\\d.]+")) {
            body = "{\"results\":[],\"status\":\"INVALID_REQUEST\"}";
        } else {
            String[] ll = latlng.split(",");
            String[] place = nearest(Double.parseDouble(ll[0]), Double.parseDouble(ll[1]));
            // At most one result is returned, while the Google service usually returns several for
            // a point, from street address up to country.
            body = place == null ? "{\"results\":[],\"status\":\"ZERO_RESULTS\"}"
                    : "{\"results\":[" + result(place) + "],\"status\":\"OK\"}";
        }
        byte[] b = body.getBytes("UTF-8");
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        ex.sendResponseHeaders(200, b.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(b);
        }
    }

    private static String[] nearest(double lat, double lng) {
        for (String[] p : PLACES) {
            if (Math.abs(Double.parseDouble(p[0]) - lat) < 0.05 && Math.abs(Double.parseDouble(p[1]) - lng) < 0.05)
                return p;
        }
        return null;
    }

    private static String result(String[] p) {
        StringBuilder sb = new StringBuilder("{\"formatted_address\":\"" + p[2] + "\",\"address_components\":[");
        for (int i = 3; i < p.length; i++) {
            String[] c = p[i].split("=", 2);
            sb.append(i > 3 ? "," : "").append("{\"long_name\":\"").append(c[1]).append("\",\"short_name\":\"")
                    .append(c[1]).append("\",\"types\":[\"").append(c[0].replace(",", "\",\"")).append("\"]}");
        }
        return sb.append("],\"geometry\":{\"location\":{\"lat\":").append(p[0]).append(",\"lng\":").append(p[1])
                .append("}}}").toString();
    }

    public static void main(String[] args) throws IOException {
        int port = 8090;
        for (int i = 0; i < args.length - 1; i++)
            if (args[i].equals("--port")) port = Integer.parseInt(args[i + 1]);
        GeocodeServer s = start("127.0.0.1", port);
        System.out.println("Geocode stand-in at " + s.url());
    }
}
