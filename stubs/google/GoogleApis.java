/*
 * Replacement for the Google Places and Elevation web APIs (outside services that can't be had),
 * run as a single-file program:
 *
 *   java stubs/google/GoogleApis.java [--port 8092] [--places stubs/google/places.txt]
 *
 * It answers from the small place list beside it, over HTTP on this machine:
 * /maps/api/place/autocomplete/json?input= (places whose name starts with the input),
 * /maps/api/place/details/json?reference=, /maps/api/place/textsearch/json?query= and
 * /maps/api/elevation/json?locations=lat,lon (the elevation of the nearest listed place).
 * It prints each request it gets.
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class GoogleApis {

    record Place(int index, String name, String address, double lat, double lng, double elevation) {}

    final List<Place> places = new ArrayList<>();

    public static void main(String[] args) throws Exception {
        int port = 8092;
        String file = "stubs/google/places.txt";
        for (int i = 0; i + 1 < args.length; i += 2) {
            if (args[i].equals("--port")) port = Integer.parseInt(args[i + 1]);
            else if (args[i].equals("--places")) file = args[i + 1];
            else throw new IllegalArgumentException("unknown option " + args[i]);
        }
        GoogleApis apis = new GoogleApis();
        for (String line : Files.readAllLines(Paths.get(file))) {
            String[] f = line.split("\\|");
            if (line.startsWith("#") || f.length != 5) continue;
            apis.places.add(new Place(apis.places.size(), f[0], f[1], Double.parseDouble(f[2]),
                    Double.parseDouble(f[3]), Double.parseDouble(f[4])));
        }
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", apis::handle);
        server.start();
        System.out.println("Google APIs serving on http://127.0.0.1:" + port + "/maps/api/");
    }

    void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Map<String, String> q = new HashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) q.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        System.out.println(exchange.getRequestMethod() + " " + exchange.getRequestURI());
        String reply;
        // Any key parameter is ignored here, while Google's web services answer REQUEST_DENIED
        // without a valid key.
        switch (path) {
            case "/maps/api/place/autocomplete/json": {
                String input = q.getOrDefault("input", "").toLowerCase(Locale.ROOT);
                List<String> predictions = new ArrayList<>();
                for (Place p : places) {
                    // Only names that start with the input match, while Google's autocomplete also
                    // matches later words and addresses.
                    if (!input.isEmpty() && p.name().toLowerCase(Locale.ROOT).startsWith(input)) {
                        predictions.add("{\"description\":" + quote(p.address()) + ",\"reference\":\"ref" + p.index()
                                + "\",\"terms\":[{\"value\":" + quote(p.name()) + "}]}");
                    }
                }
                reply = "{\"status\":\"" + (predictions.isEmpty() ? "ZERO_RESULTS" : "OK") + "\",\"predictions\":[" + String.join(",", predictions) + "]}";
                break;
            }
            case "/maps/api/place/details/json": {
                String ref = q.getOrDefault("reference", "");
                Place p = ref.matches("ref\\d+") && Integer.parseInt(ref.substring(3)) < places.size() ? places.get(Integer.parseInt(ref.substring(3))) : null;
                reply = p == null ? "{\"status\":\"NOT_FOUND\"}" : "{\"status\":\"OK\",\"result\":" + result(p) + "}";
                break;
            }
            case "/maps/api/place/textsearch/json": {
                String query = q.getOrDefault("query", "").toLowerCase(Locale.ROOT);
                List<String> results = new ArrayList<>();
                for (Place p : places) {
                    if (!query.isEmpty() && p.address().toLowerCase(Locale.ROOT).contains(query)) results.add(result(p));
                }
                // An empty result still answers OK here, while Google's Text Search reports
                // ZERO_RESULTS.
                reply = "{\"status\":\"OK\",\"results\":[" + String.join(",", results) + "]}";
                break;
            }
            case "/maps/api/elevation/json": {
                // A missing locations parameter falls back to 0,0 here, while Google's Elevation
                // API answers INVALID_REQUEST.
                String[] at = q.getOrDefault("locations", "0,0").split(",");
                double lat = Double.parseDouble(at[0]), lng = Double.parseDouble(at[1]);
                Place nearest = null;
                for (Place p : places) {
                    if (nearest == null || distance(p, lat, lng) < distance(nearest, lat, lng)) nearest = p;
                }
                reply = "{\"status\":\"OK\",\"results\":[{\"elevation\":" + (nearest == null ? 0 : nearest.elevation())
                        + ",\"location\":{\"lat\":" + lat + ",\"lng\":" + lng + "}}]}";
                break;
            }
            default:
                reply = "{\"status\":\"INVALID_REQUEST\"}";
        }
        byte[] out = reply.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(200, out.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(out);
        }
    }

    static String result(Place p) {
        return "{\"name\":" + quote(p.name()) + ",\"formatted_address\":" + quote(p.address())
                + ",\"geometry\":{\"location\":{\"lat\":" + p.lat() + ",\"lng\":" + p.lng() + "}}}";
    }

    static double distance(Place p, double lat, double lng) {
        return Math.hypot(p.lat() - lat, p.lng() - lng);
    }

    static String quote(String s) {
        return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }
}
