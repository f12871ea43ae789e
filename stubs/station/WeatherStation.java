/*
 * Stand-in for the weather station (a device, so a plain stand-in), run as a single-file program:
 *
 *   java stubs/station/WeatherStation.java --id 0123456789ab --key <key>
 *        [--indoor 21.5,45,1013,800,54] [--outdoor 5.0,80] [--soil 10.0,8] [--interval 3] [--steady]
 *        [--cloud http://127.0.0.1:8090/] [--ap]
 *
 * Every few seconds it sends its reading as the station does, "id=<id>&key=<key>&ob=<hex>", to
 * UDP ports 65529 and 65530 on this machine, and it serves the station's HTTPS API on port 8888
 * (GET/POST /configuration, POST /wifi, POST /action) with the key in station.p12 beside it,
 * whose certificate the app's assets/weatherstation.bks trusts. It prints each request it gets.
 * As a microphone does, the noise level moves by one dB every other broadcast, unless --steady.
 * With --ap it starts in access-point mode, off the home network: it broadcasts nothing until
 * POST /wifi gives it the home network to join, which takes it five seconds.
 * With --cloud it also reports each reading to the cloud stand-in (POST /report/{id}), which keeps
 * it as the station's history.
 * Lines on standard input change the reading: "indoor t,h,p,co2,noise", "outdoor t,h",
 * "soil t,m", "key <key>"; "quit" stops it.
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.Security;
import java.util.Locale;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class WeatherStation {

    static final int[] UDP_PORTS = {65529, 65530};
    static final int HTTPS_PORT = 8888;
    static final String KEYSTORE_PASSWORD = "station";

    final String id;
    volatile String key;
    volatile double[] indoor = {21.5, 45, 1013, 800, 54};
    volatile double[] outdoor;
    volatile double[] soil;
    boolean steady;
    /** false while in access-point mode, before POST /wifi */
    volatile boolean joined = true;
    String cloud;
    int broadcasts;
    /** Sensor type per outdoor port (0 none, 1 outdoor, 2 soil), as GET /configuration reports. */
    final int[] sensors = new int[4];

    WeatherStation(String id, String key) {
        this.id = id;
        this.key = key;
    }

    public static void main(String[] args) throws Exception {
        String id = null, key = "0", keystore = null;
        double interval = 3;
        boolean steady = false;
        String cloud = null;
        double[] indoor = null, outdoor = null, soil = null;
        boolean ap = false;
        for (int i = 0; i < args.length; i += 2) {
            if (args[i].equals("--steady") || args[i].equals("--ap")) {
                steady |= args[i].equals("--steady");
                ap |= args[i].equals("--ap");
                i--;
                continue;
            }
            switch (args[i]) {
                case "--id": id = args[i + 1]; break;
                case "--key": key = args[i + 1]; break;
                case "--indoor": indoor = numbers(args[i + 1], 5); break;
                case "--outdoor": outdoor = numbers(args[i + 1], 2); break;
                case "--soil": soil = numbers(args[i + 1], 2); break;
                case "--interval": interval = Double.parseDouble(args[i + 1]); break;
                case "--keystore": keystore = args[i + 1]; break;
                case "--cloud": cloud = args[i + 1]; break;
                default: throw new IllegalArgumentException("unknown option " + args[i]);
            }
        }
        if (id == null || !id.matches("[0-9a-fA-F]{12}")) {
            throw new IllegalArgumentException("--id takes 12 hex digits");
        }
        WeatherStation station = new WeatherStation(id, key);
        station.steady = steady;
        station.joined = !ap;
        station.cloud = cloud;
        if (indoor != null) station.indoor = indoor;
        if (outdoor != null) station.setOutdoor(outdoor);
        if (soil != null) station.setSoil(soil);
        station.serveHttps(Paths.get(keystore != null ? keystore : "stubs/station/station.p12"));
        station.broadcastEvery((long) (interval * 1000));
        System.out.println("station " + id + " broadcasting every " + interval + " s, HTTPS on " + HTTPS_PORT);
        station.readCommands();
    }

    static double[] numbers(String csv, int count) {
        String[] parts = csv.split(",");
        if (parts.length != count) throw new IllegalArgumentException(csv + ": " + count + " values expected");
        double[] values = new double[count];
        for (int i = 0; i < count; i++) values[i] = Double.parseDouble(parts[i].trim());
        return values;
    }

    synchronized void setOutdoor(double[] values) {
        outdoor = values;
        if (indexOf(1) < 0) sensors[indexOf(0)] = 1;
    }

    synchronized void setSoil(double[] values) {
        soil = values;
        if (indexOf(2) < 0) sensors[indexOf(0)] = 2;
    }

    int indexOf(int type) {
        for (int i = 0; i < sensors.length; i++) if (sensors[i] == type) return i;
        return -1;
    }

    /** The "ob" field: age, port configuration, on-demand flag, indoor block, one block per port. */
    synchronized String encode() {
        StringBuilder b = new StringBuilder("000");
        for (int s : sensors) b.append(s);
        b.append('0');
        b.append(temperature(indoor[0])).append(hex(indoor[1], 2)).append(hex(indoor[2] - 800, 2))
                .append(hex(indoor[3], 4)).append(hex(indoor[4] + (steady ? 0 : broadcasts % 2) - 40, 2));
        for (int s : sensors) {
            if (s == 1) b.append(temperature(outdoor[0])).append(hex(outdoor[1], 2)).append("40");
            if (s == 2) b.append(temperature(soil[0])).append(hex(soil[1], 2)).append("40");
        }
        return b.toString();
    }

    static String temperature(double celsius) {
        return hex(Math.round((celsius + 40) * 10), 3);
    }

    static String hex(double value, int digits) {
        long v = Math.round(value) & ((1L << (4 * digits)) - 1);
        return String.format(Locale.ROOT, "%0" + digits + "X", v);
    }

    String message() {
        return "id=" + id + "&key=" + key + "&ob=" + encode();
    }

    void broadcastEvery(long periodMs) throws IOException {
        DatagramSocket socket = new DatagramSocket();
        InetAddress host = InetAddress.getLoopbackAddress();
        Executors.newSingleThreadScheduledExecutor(r -> {
            Thread t = new Thread(r, "broadcast");
            t.setDaemon(true);
            return t;
        }).scheduleAtFixedRate(() -> {
            if (!joined) return;
            byte[] data;
            String json;
            synchronized (this) {
                data = message().getBytes(StandardCharsets.US_ASCII);
                json = observationJson();
                broadcasts++;
            }
            if (cloud != null) report(json);
            for (int port : UDP_PORTS) {
                try {
                    socket.send(new DatagramPacket(data, data.length, host, port));
                } catch (IOException e) {
                    System.out.println("UDP send failed: " + e);
                }
            }
        }, 0, periodMs, TimeUnit.MILLISECONDS);
    }

    /** The reading as the cloud's history holds it (observations/json in the app). */
    String observationJson() {
        StringBuilder b = new StringBuilder("{\"timestamp\":").append(System.currentTimeMillis() / 1000)
                .append(",\"onDemand\":false,\"sensors\":[{\"type\":\"indoor\",\"port\":0");
        b.append(String.format(Locale.ROOT, ",\"tempC\":%.1f,\"humidity\":%d,\"pressureMB\":%d,\"co2\":%d,\"noise\":%d}",
                indoor[0], Math.round(indoor[1]), Math.round(indoor[2]), Math.round(indoor[3]),
                Math.round(indoor[4]) + (steady ? 0 : broadcasts % 2)));
        for (int port = 1; port <= sensors.length; port++) {
            int s = sensors[port - 1];
            if (s == 1) b.append(String.format(Locale.ROOT, ",{\"type\":\"outdoor-1\",\"port\":%d,\"tempC\":%.1f,\"humidity\":%d,\"signal\":4,\"lowBatt\":false}",
                    port, outdoor[0], Math.round(outdoor[1])));
            if (s == 2) b.append(String.format(Locale.ROOT, ",{\"type\":\"outdoor-2\",\"port\":%d,\"soilTempC\":%.1f,\"soilMoisture\":%d,\"signal\":4,\"lowBatt\":false}",
                    port, soil[0], Math.round(soil[1])));
        }
        return b.append("]}").toString();
    }

    void report(String json) {
        try {
            java.net.HttpURLConnection c = (java.net.HttpURLConnection) new java.net.URL(cloud + (cloud.endsWith("/") ? "" : "/") + "report/" + id).openConnection();
            c.setRequestMethod("POST");
            c.setDoOutput(true);
            c.getOutputStream().write(json.getBytes(StandardCharsets.UTF_8));
            c.getResponseCode();
            c.disconnect();
        } catch (IOException e) {
            System.out.println("report to the cloud failed: " + e);
        }
    }

    void serveHttps(Path keystore) throws Exception {
        // The app asks for TLSv1, which the JDK turns off by default.
        Security.setProperty("jdk.tls.disabledAlgorithms", "SSLv3, RC4, DES, NULL, anon");
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(keystore.toFile())) {
            ks.load(in, KEYSTORE_PASSWORD.toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, KEYSTORE_PASSWORD.toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        HttpsServer server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), HTTPS_PORT), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/", this::handle);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
    }

    static final Pattern FIELD = Pattern.compile("\"(\\w+)\"\\s*:\\s*(\"((?:[^\"\\\\]|\\\\.)*)\"|[^,}\\s]+)");

    void handle(HttpExchange exchange) throws IOException {
        String method = exchange.getRequestMethod();
        String path = exchange.getRequestURI().getPath();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        System.out.println(method + " " + path + (body.isEmpty() ? "" : " " + body));
        String reply;
        int status = 200;
        synchronized (this) {
            if ("GET".equals(method) && "/configuration".equals(path)) {
                reply = configuration();
            } else if ("POST".equals(method) && "/configuration".equals(path)) {
                Matcher m = FIELD.matcher(body);
                reply = "{\"result\":\"ok\"}";
                while (m.find()) {
                    String value = m.group(3) != null ? m.group(3) : m.group(2);
                    switch (m.group(1)) {
                        case "AuthToken": key = value; break;
                        case "AddSensor": {
                            int free = indexOf(0);
                            if (free >= 0) {
                                sensors[free] = 1;
                                if (outdoor == null) outdoor = new double[]{15, 60};
                            }
                            break;
                        }
                        case "DelSensor": {
                            // the app numbers the slots from 1
                            int n = Integer.parseInt(value);
                            if (n >= 1 && n <= sensors.length) sensors[n - 1] = 0;
                            break;
                        }
                        default: break;
                    }
                }
            } else if ("POST".equals(method) && ("/wifi".equals(path) || "/action".equals(path))) {
                reply = "{\"result\":\"ok\"}";
                if ("/wifi".equals(path) && !joined) {
                    Executors.newSingleThreadScheduledExecutor().schedule(() -> joined = true, 5, TimeUnit.SECONDS);
                }
            } else {
                status = 404;
                reply = "{\"error\":\"not found\"}";
            }
        }
        byte[] out = reply.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, out.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(out);
        }
    }

    String configuration() {
        return "{\"ID\":\"" + id + "\",\"SensorOutdoor0\":" + sensors[0] + ",\"SensorOutdoor1\":" + sensors[1]
                + ",\"SensorOutdoor2\":" + sensors[2] + ",\"SensorOutdoor3\":" + sensors[3] + "}";
    }

    void readCommands() throws IOException {
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = in.readLine()) != null; ) {
            String[] words = line.trim().split("\\s+", 2);
            try {
                switch (words[0]) {
                    case "indoor": indoor = numbers(words[1], 5); break;
                    case "outdoor": setOutdoor(numbers(words[1], 2)); break;
                    case "soil": setSoil(numbers(words[1], 2)); break;
                    case "key": key = words[1]; break;
                    case "quit": System.exit(0); break;
                    case "": break;
                    default: System.out.println("unknown command: " + line); continue;
                }
                System.out.println("now sending " + message());
            } catch (RuntimeException e) {
                System.out.println("bad command: " + line + " (" + e + ")");
            }
        }
    }
}
